/*
 * Asks the user to confirm one appointment. The message and appointment id arrive as intent
 * extras. "Si" sends the id to the server's confirm_appointment action through confirmarTask, and
 * "No" closes the screen without a request. A tap outside does not close it, and a successful
 * reply finishes it.
 */
package py.com.mambo.dermobeauty;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.system.CtxSingleton;

public class ConfirmDialog extends AppCompatActivity {

    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_dialog);

        ctx = CtxSingleton.getInstance().ctx;

        TextView confirmationMessage = findViewById(R.id.confimationMessageText);

        String message = getIntent().getStringExtra("message");
        // The extra key is read as "appointmenId"; a sender using any other key leaves the id
        // null.
        String appointmentId = getIntent().getStringExtra("appointmenId");
        confirmationMessage.setText(message);

        Button siConfirmarCita = findViewById(R.id.siConfirmarCita);
        siConfirmarCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmarAppointment(appointmentId);
            }
        });

        Button noConfirmarCita = findViewById(R.id.noConfirmarCita);
        noConfirmarCita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Keeps a touch outside the dialog-styled window from finishing the activity, so only the
        // buttons or Back close it.
        setFinishOnTouchOutside(false);
    }

    /**
     * Wraps the id as {"appointment_id": id} and starts a new task; each tap sends its own
     * request.
     */
    void confirmarAppointment(String appointmentId){
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("appointment_id", appointmentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProgressBar progressBarDialog = findViewById(R.id.progressBarDialog);
        new confirmarTask(ConfirmDialog.this, jsonData, progressBarDialog, ctx).execute("confirm_appointment");
    }

    /**
     * Gets its activity, request body, progress bar and ctx through the constructor.
     * doInBackground sends the body to the action passed to execute and replaces a null reply with
     * a placeholder string, which ctx.isSuccess then judges.
     */
    private class confirmarTask extends AsyncTask<String, Integer, String> {
        String url;
        JSONObject sendJson;
        Activity activity;
        ProgressBar progressBarDialog;
        Ctx ctx;
        public confirmarTask(Activity activity, JSONObject sendJson, ProgressBar progressBarDialog, Ctx ctx) {
            this.sendJson = sendJson;
            this.activity = activity;
            this.progressBarDialog = progressBarDialog;
            this.ctx = ctx;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBarDialog.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            url = params[0];
            String response = ctx.getData(url, sendJson);
            if(response == null)
                response = "respuesta null";
            return response;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate", ""+ progress[0]);
        }

        /**
         * result es el returno del doInBackground
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressBarDialog.setVisibility(View.GONE);
            Log.d("result", result);
            // With no answer, or an error from the server, nothing was confirmed: the dialog stays.
            if (!ctx.isSuccess(result)) {
                Toast.makeText(ConfirmDialog.this, "No se pudo confirmar la cita", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a successful reply finishes the activity, returning to whatever screen lies
            // beneath it.
            Toast.makeText(ConfirmDialog.this, "Cita confirmada", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
