/*
 * Shows the branches from the local sucursales table and, on demand, the client's appointments
 * fetched from the server in a second list on the same screen. verAgenda hides the branch list,
 * shows the agenda list and starts getDataTask with the action "agenda". The task sends the stored
 * cliente_id as contact_id off the main thread, then turns the answer's "data" array into an
 * AgendaListViewAdapter, handing it the same progress bar. The shared Ctx from CtxSingleton
 * supplies the database, preferences, server calls and the back and menu navigation.
 */
package py.com.mambo.dermobeauty;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.system.CtxSingleton;

/**
 * Appointment menu: the branches, a tap on one opening ProfesionalMenu, and the client's agenda
 * from the server ("Mi agenda", or at once with the extra "agenda").
 */
public class MainAppointmentActivity extends AppCompatActivity {

    Ctx ctx;
    ListView sucursalesList;
    ListView agendaList;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_appointment);
        ctx = CtxSingleton.getInstance().ctx;

        progressBar = findViewById(R.id.progressBarAgenda);
        agendaList = findViewById(R.id.agendaList);
        sucursalesList = findViewById(R.id.sucursalesList);
        sucursalesList.setAdapter(new CustomListAdapter(this, ctx.queryArrayList("select * from sucursales"), true));

        // Only the extra's presence counts, not its value; verAgenda never reads its View, so null
        // is accepted.
        if (getIntent().hasExtra("agenda")) {
            verAgenda(null);
        }
    }

    public void verAgenda(View v) {
        sucursalesList.setVisibility(View.GONE);
        agendaList.setVisibility(View.VISIBLE);
        new getDataTask().execute("agenda");
    }

    public void goBack(View v) {
        ctx.goBack(v, this);
    }

    public void goMenu(View v) {
        ctx.goMenu(v, this);
    }

    private class getDataTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject sendJson = new JSONObject();
            try {
                // With no stored client the request carries an empty contact_id rather than
                // failing.
                sendJson.put("contact_id", ctx.preferences.getString("cliente_id", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String response = ctx.getData(params[0], sendJson);
            // A null answer becomes text that is not JSON, so onPostExecute lands in its catch
            // branch, logs it and leaves the agenda list without an adapter.
            if (response == null)
                response = "respuesta null";
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            try {
                JSONArray data = new JSONObject(result).getJSONArray("data");
                agendaList.setAdapter(new AgendaListViewAdapter(MainAppointmentActivity.this, data, ctx, progressBar));
            } catch (JSONException e) {
                Log.d("result", result);
                e.printStackTrace();
            }
        }
    }
}
