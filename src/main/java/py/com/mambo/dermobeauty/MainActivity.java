/*
 * Main screen: buttons open social profiles or other screens, and each resume may sync local data
 * with the server. On resume, if the stored "ultima_actualizacion" time is more than ten minutes
 * old, executeRequest posts to "/update_client_data" and retries on network errors. A successful
 * response is kept in responseJsonObjectGlobal and written by updateTask: it upserts rows into the
 * local database off the main thread, then copies that file over the main database. The success
 * path stores a new timestamp, so the next check measures from it; with no stored timestamp,
 * onResume sends no request.
 */
package py.com.mambo.dermobeauty;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.system.CtxSingleton;

public class MainActivity extends AppCompatActivity {



    /**
     * Taken from the singleton in onCreate; onResume reads its preferences, so it must be set
     * first.
     */
    Ctx ctx;
    private static final String TAG = "MainActivity" ;
    /**
     * Hands the server response from the Volley listener to updateTask; it is assigned just before
     * the task starts and read in doInBackground.
     */
    JSONObject responseJsonObjectGlobal ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.ctx = CtxSingleton.getInstance().ctx;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The empty default means no update has been recorded, and the time check is skipped.
        String ultimaActualizacion = ctx.preferences.getString("ultima_actualizacion", "");
        DateTime fechaActual = new DateTime();
        // Must match the pattern used when the timestamp is written, or parseDateTime throws;
        // hour, minute and second are unpadded, so 9:05:07 is stored as "9:5:7".
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd H:m:s");
        if(!ultimaActualizacion.isEmpty()) {
            DateTime fechaUltimaActualizacion  = formatter.parseDateTime(ultimaActualizacion);
            Interval interval = new Interval(fechaUltimaActualizacion, fechaActual );
            Log.d("diff", ""+interval.toDuration().getStandardMinutes());
            // Whole minutes, strictly greater: an age of 10 min 59 s gives 10 and sends nothing,
            // while 11 min gives 11 and starts a request with retry count 0.
            if(interval.toDuration().getStandardMinutes()>10)
                executeRequest("/update_client_data", 0);
        }
    }

    // region normal onclick listeners
    public void openFacebookPage(View view) {
        try {
            // If no installed app handles the fb scheme, startActivity throws and the catch opens
            // the web page instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000001"));
            startActivity( intent );
        } catch ( Exception e ) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse( "http://www.facebook.com/SampleClinicPage" ) );
            startActivity(browserIntent);
        }

    }

    public void openTwitterProfile(View view) {
        String twitterUsername = "sampleclinic";
        try {
            // Same pattern: the app URI first, the browser URL when startActivity throws.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=" + twitterUsername));
            startActivity(intent);
        } catch (Exception e) {
            // no Twitter app, revert to browser
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + twitterUsername));
            startActivity(browserIntent);
        }
    }

    public void openInstagramProfile(View view) {
        String instagramPageUrl = "http://instagram.com/_u/" + "sampleclinicstudio";
        String instagramPageName = "https://instagram.com/" + "sampleclinicstudio";
        Intent intent = null;
        try {
            // Used only as a check: getPackageInfo throws when the package is absent, which
            // selects the web URL; one startActivity then runs for either case.
            this.getPackageManager().getPackageInfo("com.instagram.android", 0);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramPageUrl));
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramPageName));
        }
        this.startActivity(intent);
    }

    public void promoActivity(View view) {
        // Each navigation handler starts its screen with the application context and passes no
        // extras.
        Intent promoActivityIntent = new Intent( getApplicationContext(), PromoActivity.class);
        this.startActivity(promoActivityIntent);
    }

    public void encontranosActivity(View view) {
        Intent encontranosActivityIntent = new Intent( getApplicationContext(), EncontranosActivity.class);
        this.startActivity(encontranosActivityIntent);
    }

    public void appointmentActivity(View view) {
        Intent appointmentActivityIntent = new Intent( getApplicationContext(), MainAppointmentActivity.class);
        this.startActivity(appointmentActivityIntent);
    }

    public void openChat(View view) {
        Intent chatActivityIntent = new Intent( getApplicationContext(), ChatActivity.class);
        this.startActivity(chatActivityIntent);
    }

    //endregion

    //region

    public void executeRequest( final String  queryString, final int retryCount ) {
        // The app's one queue serves every call, including retries.
        RequestQueue queue = ctx.getRequestQueue();

        // The path is appended as given, so queryString supplies its own leading slash.
        String serverUrl = ctx.serverUrl + queryString;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, serverUrl, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject responseJsonObject) {
                         // A body with an "error" key is treated as a failure: its text is shown,
                         // no retry follows, and the timestamp is left unchanged.
                         if( responseJsonObject.has( "error" ) ) {
                            try {
                                Toast.makeText(MainActivity.this, responseJsonObject.getString("error") , Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {

                             // Set before execute so that the background thread finds the
                             // response.
                             MainActivity.this.responseJsonObjectGlobal = responseJsonObject;
                             new updateTask().execute();

                             // Written as soon as the task starts, so the stored time advances
                             // whether or not the database update later succeeds.
                             DateTime date = new DateTime();
                             DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd H:m:s");
                             String strDate = fmt.print(date);

                             SharedPreferences.Editor editor = ctx.preferences.edit();
                             editor.putString("ultima_actualizacion", strDate);
                             // commit writes synchronously, so the value is stored before the next
                             // onResume reads it.
                             editor.commit();

                         }


                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d(TAG, "Error: " + error.getMessage());

                        // Each retry is a new request with retryCount + 1, so with MAX_RETRY_COUNT
                        // of 3 the calls carry counts 0 to 3, four attempts in all. Each attempt
                        // also gets Volley's own retries from its policy.
                        if( retryCount < ctx.MAX_RETRY_COUNT ) {

                            // retry once after one second
                            CountDownTimer countDownTimer = new CountDownTimer(1000, 1000) {
                                public void onTick(long millisUntilFinished) {}

                                public void onFinish() {
                                    executeRequest( queryString, retryCount + 1 );
                                }
                            }.start();
                        } else {
                            Toast.makeText(MainActivity.this, "Verificar conexion a Internet", Toast.LENGTH_SHORT).show();
                        }                    }
                });

        // Per-request timeout and Volley's internal retries; these run before the error listener's
        // delayed retries.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        queue.add(jsObjRequest);

    }

    /**
     * Applies the three arrays to the local database and then, on the main thread, copies that
     * file over the main one.
     */
    private class updateTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {


            // Any exception skips the remaining tables and the copy, and an error toast shows.
            try {
                // getJSONArray throws when a key is missing. Tables are written in the order
                // professionals, services, branches, so rows written before a failure stay in the
                // local database.
                JSONArray profesionales = responseJsonObjectGlobal.getJSONArray("profesionales");
                Log.e("tam" , ""+profesionales.length() );
                updateLocalProfesionales(profesionales);

                JSONArray servicios = responseJsonObjectGlobal.getJSONArray("servicios");
                updateLocalServicios(servicios);

                JSONArray sucursales = responseJsonObjectGlobal.getJSONArray("sucursales");
                updateLocalSucursales(sucursales);

            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }



            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Log.d("progressUpdate", ""+values[0]);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // doInBackground returns only "ok" or "error".
            if (!result.equals("ok")) {
                Toast.makeText(MainActivity.this, "Error al actualizar datos", Toast.LENGTH_LONG).show();
                return;
            }
            // On the main thread, where the screens query the database that the copy replaces.
            copyTempToReal();
            Toast.makeText(MainActivity.this, "Datos actualizados", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Upserts each professional, matched on the combination of tipo, profesional_id and
     * sucursal_id rather than on a single id.
     */
    public void updateLocalProfesionales( JSONArray profesionales ) {

        //iterate over array profesionales
        for (int i = 0; i < profesionales.length(); i++) {

            // If the element is not an object, jsonObject stays null and keys() throws, which ends
            // the whole update through doInBackground's catch.
            JSONObject jsonObject = null;
            try {
                jsonObject = profesionales.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, String> valuesMap = new HashMap<>();
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value;
                try {
                    value = jsonObject.get(key);
                    switch( key ) {
                        case "hora_inicio" : case "hora_fin" :
                            // Times gain a seconds field, for example "08:30" becomes "08:30:00".
                            value = value + ":00";
                            break;
                    }
                    // Every value is stored as text; a JSON null becomes the string "null".
                    valuesMap.put( key , value.toString());
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }


            // A missing key becomes SQL NULL, and "= NULL" matches no row, so such an element is
            // always inserted.
            String queryToCheck = "select *  from profesionales where " +
                    "tipo=" + sqlLiteral(valuesMap.get("tipo")) + " and " +
                    "profesional_id="+sqlLiteral(valuesMap.get("profesional_id")) + " and "+
                    "sucursal_id=" + sqlLiteral(valuesMap.get("sucursal_id"));

            ArrayList<Map<String, String >> existRows ;
            existRows = ctx.queryArrayListLocal(queryToCheck);

            if( existRows.size() > 0 ) {
                for( Map<String, String > map: existRows ) {
                    // Every matching row is updated, each by its own local id.
                    ctx.updateWithMapLocal(valuesMap, "profesionales", "id", map.get("id"));
                }
            } else {
                ctx.insertWithMapLocal(valuesMap, "profesionales");
            }
        }
    }

    public void updateLocalServicios( JSONArray servicios ) {

        //iterate over array servicios
        for (int i = 0; i < servicios.length(); i++) {

            JSONObject jsonObject = null;
            try {
                jsonObject = servicios.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, String> valuesMap = new HashMap<>();
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value;
                try {
                    value = jsonObject.get(key);
                    valuesMap.put( key , value.toString());
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }


            // Services are matched on id alone; a missing id gives NULL and therefore an insert.
            String queryToCheck = "select *  from servicios where " +
                    "id="+sqlLiteral(valuesMap.get("id"));

            ArrayList<Map<String, String >> existRows ;
            existRows = ctx.queryArrayListLocal(queryToCheck);

            if( existRows.size() > 0 ) {
                for( Map<String, String > map: existRows ) {
                    ctx.updateWithMapLocal(valuesMap, "servicios", "id", map.get("id"));
                }
            } else {
                ctx.insertWithMapLocal(valuesMap, "servicios");
            }


        }
    }

    public void updateLocalSucursales( JSONArray sucursales ) {

        //iterate over array sucursales
        for (int i = 0; i < sucursales.length(); i++) {

            JSONObject jsonObject = null;
            try {
                jsonObject = sucursales.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Map<String, String> valuesMap = new HashMap<>();
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value;
                try {
                    value = jsonObject.get(key);
                    valuesMap.put( key , value.toString());
                } catch (JSONException e) {
                    // Something went wrong!
                }
            }


            // Branches follow the same id-only match as services.
            String queryToCheck = "select *  from sucursales where " +
                    "id="+sqlLiteral(valuesMap.get("id"));

            ArrayList<Map<String, String >> existRows ;
            existRows = ctx.queryArrayListLocal(queryToCheck);

            if( existRows.size() > 0 ) {
                for( Map<String, String > map: existRows ) {
                    ctx.updateWithMapLocal(valuesMap, "sucursales", "id", map.get("id"));
                }
            } else {
                ctx.insertWithMapLocal(valuesMap, "sucursales");
            }


        }
    }

    /**
     * Quotes and escapes the value, so O'Neil becomes 'O''Neil'; null becomes the bare keyword
     * NULL.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    public void copyTempToReal(){
        ctx.closeDB();
        // Path to the local working db
        String outFileName = DBHandler.DB_PATH + DBHandler.DB_NAME_LOCAL ;
        File te = new File(outFileName);
        try {
            //Open your local db as the input stream
            FileInputStream myInput = new FileInputStream(te);

            // Path to the real db
            String outFileNameReal = DBHandler.DB_PATH + DBHandler.DB_NAME;

            //Open the real db as the output stream
            OutputStream myOutput = new FileOutputStream(outFileNameReal);

            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, so the loop stops there.
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            //Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

        } catch (Exception e) {
            // The error is only logged; onPostExecute still shows the success message.
            e.printStackTrace();
        }
        ctx.connectDb();
    }

    //endregion

}
