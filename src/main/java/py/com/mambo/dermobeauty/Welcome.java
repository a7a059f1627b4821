/*
 * Acts as the launch screen: it routes to login, the main screen or the appointment screen, and
 * refreshes local catalog data from the server. On each resume, once permissions are granted,
 * checkDb compares the stored ultima_actualizacion time with now and, on first run or after more
 * than ten minutes, posts to /update_client_data through Volley. A successful response is parked
 * in responseJsonObjectGlobal and handed to updateTask, which rebuilds the profesionales,
 * servicios and sucursales tables in the local database in the background. copyTempToReal then
 * copies that local database file over the main one on the UI thread.
 */
package py.com.mambo.dermobeauty;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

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

public class Welcome extends Activity {
    /**
     * Shared context taken from CtxSingleton in onCreate; it supplies the preferences, database
     * handle, Volley queue and server settings used throughout.
     */
    Ctx ctx;
    /**
     * Hand-off from the response listener to updateTask: it must be set before the task starts,
     * since doInBackground reads this field instead of a parameter.
     */
    JSONObject responseJsonObjectGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ctx = CtxSingleton.getInstance().ctx;
        // Only the presence of the key algo matters, not its value, and the loop stops at the
        // first match. Because finish is called inside onCreate, the activity is destroyed without
        // reaching onResume, so no permission check or data refresh runs on that path.
        if(getIntent().getExtras()!=null) {
            for (String key : getIntent().getExtras().keySet()) {
                if (key.equals("algo")) {
                    Intent i = new Intent(getApplicationContext(), MainAppointmentActivity.class);
                    i.putExtra("agenda", "agenda");
                    startActivity(i);
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Goes straight to login without consulting cliente_id; finish removes this screen from the
     * back stack.
     */
    public void goToLogin(View view) {
        Intent actividadLogin = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(actividadLogin);
        finish();
    }

    /**
     * A non-empty stored cliente_id opens MainActivity; an empty or absent one (the default is the
     * empty string) opens LoginActivity. Either way this screen finishes, so Back does not return
     * to it.
     */
    void inicializar(){
      String id = ctx.preferences.getString("cliente_id","");
      if(id.length()>0){
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(i);
        finish();
      }else{
        Intent actividadLogin = new Intent(getApplicationContext(), LoginActivity.class);
        startActivity(actividadLogin);
        finish();
      }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // pedir todos los permisos
        if (!ctx.tienePermisosOtorgados(Welcome.this)) {
            Log.d("denegado", "denegado");
            ctx.pedirTodosLosPermisos(Welcome.this);
        } else {
            Log.d("otorgado", "otorgado");
            checkDb();
        }
    }

    void checkDb(){

        String ultimaActualizacion = ctx.preferences.getString("ultima_actualizacion","");
        DateTime actual = new DateTime();
        //formatter for the DB date format
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd H:m:s");
        // An empty value marks the first run; this branch creates the databases and requests data
        // but does not call inicializar.
        if(ultimaActualizacion.isEmpty()){
          // The pattern does not zero-pad hour, minute or second, so 9:05:07 prints as 9:5:7; the
          // same formatter parses it back in the other branch.
          ultimaActualizacion = formatter.print(actual);
          SharedPreferences.Editor e = ctx.preferences.edit();
          e.putString("ultima_actualizacion",ultimaActualizacion);
          e.commit();
          // first run: create the databases
          ctx.connectDb();
          // Both databases are created on a fresh connection that is closed right after, then the
          // connection is reopened through the singleton before the request is queued.
          ctx.db.forceCreateDataBase();
          ctx.db.forceCreateDataBaseLocal();
          ctx.closeDB();
          //connect ctx
          CtxSingleton.getInstance().ctx.connectDb();
          executeRequest("/update_client_data",0);
        }else{
          DateTime ultima = formatter.parseDateTime(ultimaActualizacion);
          // Minutes are whole and truncated: 10 minutes 59 seconds gives 10 and no refresh, while
          // 11 minutes gives 11 and a refresh. inicializar runs in both cases without waiting for
          // the request, which completes in the background.
          Interval interval = new Interval(ultima, actual);
          Log.d("diff",""+interval.toDuration().getStandardMinutes());
          // refresh data if more than 10 minutes have passed
          if(interval.toDuration().getStandardMinutes()>10){
            // The new time is saved before sending, so a failed request still waits another ten
            // minutes before the next attempt from here.
            ultimaActualizacion = formatter.print(actual);
            SharedPreferences.Editor e = ctx.preferences.edit();
            e.putString("ultima_actualizacion",ultimaActualizacion);
            e.commit();
            executeRequest("/update_client_data",0);
          }
          inicializar();
        }

    }

    public void executeRequest(final String queryString, final int retryCount) {
        // Posts with no body to ctx.serverUrl plus queryString. Retries happen on two levels:
        // Volley's DefaultRetryPolicy within one call, and the one-second timer below, which calls
        // this method again with retryCount + 1.
        RequestQueue queue = ctx.getRequestQueue();
        String url = ctx.serverUrl + queryString;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("executeRequestResult", response.toString());
                        //check if the server send an error
                        if(response.has("error")){
                            try {
                                // Server errors are shown as a toast and are not retried, and
                                // ultima_actualizacion keeps the value checkDb stored.
                                Toast.makeText(Welcome.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            //store the response for the update task
                            responseJsonObjectGlobal = response;
                            // The task is only started here; the new timestamp below is committed
                            // right away, before the tables have been rebuilt.
                            new updateTask().execute();
                            DateTime ahora = new DateTime();
                            String nuevaActualizacion = DateTimeFormat.forPattern("yyyy-MM-dd H:m:s").print(ahora);
                            SharedPreferences.Editor e = ctx.preferences.edit();
                            e.putString("ultima_actualizacion",nuevaActualizacion);
                            e.commit();
                        }
                    }
                }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("executeRequest", "Error: " + error.getMessage());
                    //try again until the max retry count
                    if (retryCount < ctx.MAX_RETRY_COUNT) {
                        // Counting starts at 0, so a limit of 3 allows calls with counts 0 to 3,
                        // four attempts in all, each one second after the previous failure; onTick
                        // stays empty because only the single one-second delay matters.
                        CountDownTimer t = new CountDownTimer(1000, 1000) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                executeRequest(queryString, retryCount + 1);
                            }
                        };
                        t.start();
                    } else {
                        Toast.makeText(Welcome.this, "Verificar conexion a Internet", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Sets each attempt's timeout to ctx.MY_SOCKET_TIMEOUT_MS while keeping Volley's
            // default retry count and backoff multiplier.
            jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                    ctx.MY_SOCKET_TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsonObjReq);
    }



    /**
     * Rebuilds profesionales from the array: the table is emptied first, then each object becomes
     * a string map of all its keys. Because the delete already ran, the lookup by tipo,
     * profesional_id and sucursal_id only finds rows added earlier in this same loop, so a
     * repeated combination in the array updates the first row instead of adding another.
     */
    public void updateLocalProfesionales(JSONArray jsonArray) {
      if (ctx.db == null) {
          ctx.connectDb();
      }
      if (ctx.db.localIsOpen()) {
        ctx.connectDb();
      }
      //delete all rows in target table in local database
      ctx.db.executeQueryLocal("delete from profesionales");
      for (int i = 0; i < jsonArray.length(); i++) {
        //convert obj in arr to json obj
        JSONObject jsonObj = null;
        try {
          jsonObj = jsonArray.getJSONObject(i);
        } catch (JSONException e1) {
          e1.printStackTrace();
        }
        Map<String, String> m = new HashMap<>();
        Iterator<String> iter = jsonObj.keys();
        while (iter.hasNext()) {
          String key = iter.next();
          try {
            Object value = jsonObj.get(key);
            switch (key) {
              // Time fields get seconds appended, so 08:30 is stored as 08:30:00.
              case "hora_inicio":
              case "hora_fin":
                value = value + ":00";
                break;
            }
            m.put(key, value.toString());
          } catch (JSONException e) {
          }
        }
        String q = "select * ";
        q += " from profesionales";
        q += " where ";
        // tipo is always quoted, and a missing tipo becomes the text 'null' through
        // String.valueOf. The ids go through sqlValue, where a missing id becomes SQL null, which
        // matches no row and leads to an insert.
        q += "tipo=" + DatabaseUtils.sqlEscapeString(String.valueOf(m.get("tipo")));
        q += " and profesional_id=" + sqlValue(m.get("profesional_id"));
        q += " and sucursal_id=" + sqlValue(m.get("sucursal_id"));
        ArrayList<Map<String, String>> existRows = ctx.queryArrayListLocal(q);
        if (existRows.size() > 0) {
          // update
          for (Map<String, String> row : existRows) {
            ctx.updateWithMapLocal(m, "profesionales", "id", row.get("id"));
          }
        } else {
          // insert
          ctx.insertWithMapLocal(m, "profesionales");
        }
      }

    }
    // servicios
    public void updateLocalServicios(JSONArray jsonArray) {
        if (ctx.db == null) {
            ctx.connectDb();
        }
        if (ctx.db.localIsOpen()) {
            ctx.connectDb();
        }
        //delete all rows in target table in local database
        String deleteQ = "delete from servicios";
        ctx.db.executeQueryLocal(deleteQ);
        for (int i = 0; i < jsonArray.length(); i++) {
            //convert obj in arr to json obj
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArray.getJSONObject(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Map<String, String> m = new HashMap<>();
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = jsonObj.get(key);
                    m.put(key, value.toString());
                } catch (JSONException e) {
                }
            }
            String queryToCheck = "select *  from servicios where id=" + sqlValue(m.get("id"));
            ArrayList<Map<String, String>> existRows = ctx.queryArrayListLocal(queryToCheck);

            if (existRows.size() > 0) {
                // update
                for (Map<String, String> row : existRows) {
                    ctx.updateWithMapLocal(m, "servicios", "id", row.get("id"));
                }
            } else {
                // insert
                ctx.insertWithMapLocal(m, "servicios");
            }
        }

    }

    // sucursales
    public void updateLocalSucursales(JSONArray jsonArray) {
        if (ctx.db == null) {
            ctx.connectDb();
        }
        if (ctx.db.localIsOpen()) {
            ctx.connectDb();
        }
        //delete all rows in target table in local database
        String deleteQ = "delete from sucursales";
        ctx.db.executeQueryLocal(deleteQ);
        for (int i = 0; i < jsonArray.length(); i++) {
            //convert obj in arr to json obj
            JSONObject jsonObj = null;
            try {
                jsonObj = jsonArray.getJSONObject(i);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Map<String, String> m = new HashMap<>();
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = jsonObj.get(key);
                    m.put(key, value.toString());
                } catch (JSONException e) {
                }
            }
            String queryToCheck = "select *  from sucursales where id=" + sqlValue(m.get("id"));
            ArrayList<Map<String, String>> existRows = ctx.queryArrayListLocal(queryToCheck);

            if (existRows.size() > 0) {
                // update
                for (Map<String, String> row : existRows) {
                    ctx.updateWithMapLocal(m, "sucursales", "id", row.get("id"));
                }
            } else {
                // insert
                ctx.insertWithMapLocal(m, "sucursales");
            }
        }

    }

    /**
     * Formats a value for the SQL built above: null becomes the keyword null, anything
     * Long.parseLong accepts is left bare (42 or -7), and anything else is escaped and quoted, so
     * 3.5 or 4a become '3.5' and '4a'.
     */
    private static String sqlValue(String value) {
        if (value == null) {
            return "null";
        }
        try {
            Long.parseLong(value);
            return value;
        } catch (NumberFormatException e) {
            return DatabaseUtils.sqlEscapeString(value);
        }
    }

    /**
     * Closes the connection so the file is not in use, then overwrites the main database file
     * (DB_NAME) with the local one (DB_NAME_LOCAL) in 1024-byte chunks; read returns -1 at end of
     * file, which ends the loop. Any exception is only printed, and the connection is reopened in
     * every case.
     */
    public void copyTempToReal(){
        //copy local db
        ctx.closeDB();
        String outFileName = DBHandler.DB_PATH + DBHandler.DB_NAME_LOCAL;
        File dbFile = new File(outFileName);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dbFile);
            String outFileName2 = DBHandler.DB_PATH + DBHandler.DB_NAME;
            OutputStream output = new FileOutputStream(outFileName2);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
              output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ctx.connectDb();
    }

    /**
     * Runs off the main thread in this order: profesionales, servicios, sucursales. A missing array
     * stops the remaining steps and the copy, and an error toast appears instead.
     */
    private class updateTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * When a later array is missing, any table already rebuilt keeps its new rows in the local
         * database file, but those rows are not copied to the main one.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                // profesionales
                JSONArray profesionalesJsonArray = responseJsonObjectGlobal.getJSONArray("profesionales");
                updateLocalProfesionales(profesionalesJsonArray);

                // servicios
                JSONArray serviciosJsonArray = responseJsonObjectGlobal.getJSONArray("servicios");
                updateLocalServicios(serviciosJsonArray);

                // sucursales
                JSONArray sucursalesJsonArray = responseJsonObjectGlobal.getJSONArray("sucursales");
                updateLocalSucursales(sucursalesJsonArray);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
            return "ok";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", values[0] + "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!result.equals("ok")) {
                Toast.makeText(Welcome.this, "Error al actualizar datos",Toast.LENGTH_LONG).show();
                return;
            }
            //copy temp db to real db, on the main thread, where the next screens query it
            copyTempToReal();
            Toast.makeText(Welcome.this, "Datos actualizados",Toast.LENGTH_LONG).show();
        }
    }
}
