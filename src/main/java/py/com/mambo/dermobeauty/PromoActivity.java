/*
 * Fetches the promotions from the server once on creation, with an empty request object, and lists
 * their names. onPostExecute turns each entry of the answer's "data" array into a SliderItem kept
 * in promos and fills a parallel list of names for a plain ArrayAdapter. Both are filled in the
 * same loop, so a row's position is also its index in promos, which the click listener uses to
 * open that promotion's link.
 */
package py.com.mambo.dermobeauty;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.slider.SliderItem;
import py.com.mambo.dermobeauty.system.CtxSingleton;

/**
 * Lists the promotions that the server answers to "promos", one SliderItem each; a tap opens the
 * promotion's link.
 */
public class PromoActivity extends AppCompatActivity {

    Ctx ctx;
    ListView lv;
    /**
     * Filled only by onPostExecute, in row order.
     */
    ArrayList<SliderItem> promos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        ctx = CtxSingleton.getInstance().ctx;

        lv = findViewById(R.id.promosList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ACTION_VIEW on the parsed link lets the system choose the app that opens it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(promos.get(position).getLink()));
                startActivity(browserIntent);
            }
        });

        new getDataTask().execute("promos");
    }

    public void goBack(View v) {
        ctx.goBack(v, this);
    }

    public void goMenu(View v) {
        ctx.goMenu(v, this);
    }

    private class getDataTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = ctx.getData(params[0], new JSONObject());
            // A null answer becomes text that is not JSON, so parsing fails, the answer is logged
            // and the list stays empty.
            if (response == null)
                response = "respuesta null";
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONArray data = new JSONObject(result).getJSONArray("data");
                ArrayList<String> nombres = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject promo = data.getJSONObject(i);
                    // A missing key or a non-integer id throws and skips setAdapter, so no row
                    // appears, even for entries already added to promos.
                    SliderItem item = new SliderItem(promo.getInt("id"), promo.getString("nombre"), promo.getString("path"),
                            promo.getString("link"), promo.getString("created_at"), promo.getString("updated_at"));
                    promos.add(item);
                    nombres.add(item.getNombre());
                }
                lv.setAdapter(new ArrayAdapter<>(PromoActivity.this, android.R.layout.simple_list_item_1, nombres));
            } catch (JSONException e) {
                Log.d("result", result);
                e.printStackTrace();
            }
        }
    }
}
