/*
 * Shared helper that an activity builds around its Context: it holds the app's SharedPreferences,
 * opens the two SQLite databases behind DBHandler on demand, and wraps JSON POSTs to the server.
 * The query methods call connectDb when the handler is missing or closed, but the insert, update
 * and archive methods use db directly, so a query or connectDb call must come first. Server calls
 * go from getData to runHttpRequest, and a failure there starts loginTask, which stores a fresh
 * session_id that the next getData sends as "sid". It also saves and loads maps as JSON strings in
 * preferences, and holds small UI, permission and log helpers.
 */
package py.com.mambo.dermobeauty;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Ctx {
    /**
     * Null until the first connectDb call creates it.
     */
    DBHandler db;
    Resources resources;
    public SharedPreferences preferences;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateFormat;
    Context _context;
    /**
     * A single Typeface cached for all instances, together with the asset path it was loaded from.
     */
    static Typeface mFont;
    static String mFontFile;
    RequestQueue requestQueue;
    int screenHeight;
    /**
     * Base address that getData and login_app put in front of every endpoint path.
     */
    String serverUrl = "https://app-server.example";
    public int MY_SOCKET_TIMEOUT_MS = 2000;
    public int MAX_RETRY_COUNT = 5;

    /**
     * Request code that pedirTodosLosPermisos passes to requestPermissions.
     */
    int PERMISSION_ALL = 1;
    String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    public Ctx(Context context) {
        // The preferences file is opened in multi-process mode; both date formats are
        // day-month-year with dashes, and dateTimeFormat adds the hour without a leading zero and
        // the minutes.
        preferences = context.getSharedPreferences("dermobeauty", Context.MODE_MULTI_PROCESS);
        Locale locale = new Locale("es_PY");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);
        _context = context;
        resources = context.getResources();
    }

    /**
     * Can be called repeatedly: the handler and its database files are created only once, and each
     * of the main and local databases is opened only if it is not already open. An IOException
     * while creating the files is only printed, so opening is still tried; an SQLException from
     * opening reaches the caller.
     */
    public void connectDb(){
        if(db == null){
            db = new DBHandler(_context);
            try {
                db.createDataBase();
                db.createDataBaseLocal();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if(!db.mainIsOpen()) {
            try {
                db.openDataBase();
            } catch(SQLException sqle){
                throw sqle;
            }
        }
        if(!db.localIsOpen()) {
            try {
                db.openDataBaseLocal();
            } catch(SQLException sqle){
                throw sqle;
            }
        }
    }


    public void closeDB(){
        if(db != null) db.close();
    }

    /**
     * Scales by densityDpi/160, e.g. at 320 dpi 10 dp gives 20 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Inverse of convertDpToPixel, rounded to the nearest int: at 480 dpi, 45 px gives 15 dp.
     */
    public static int convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = Math.round(px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return dp;
    }

    public int getScreenHeight(){
        return screenHeight;
    }

    public Resources getResources(){
        return resources;
    }

    /**
     * Both patterns use the device's default locale rather than the es_PY formats built in the
     * constructor; returns null when value does not match oldPattern.
     */
    public String changeDateFormat(String oldPattern, String newPattern, String value){
        SimpleDateFormat from = new SimpleDateFormat(oldPattern);
        SimpleDateFormat to = new SimpleDateFormat(newPattern);
        String fecha = null;
        try {
            fecha = to.format(from.parse(value));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fecha;
    }

    public static Typeface getTypeface(Context context, String file){
        // Only one font is kept: asking for a different file replaces it, so alternating between
        // two files reloads from assets each time.
        if(mFont == null || !file.equals(mFontFile)) {
            mFont = Typeface.createFromAsset(context.getAssets(), file);
            mFontFile = file;
        }
        return mFont;
    }

    /**
     * Before storing, drops the entries keyed "1" up to counter-1 and "tomado_1" up to "tomado_"
     * plus counter-1, where the counter is the map's "alarmIDcounter"; e.g. a counter of 4 removes
     * 3, 2, 1 and tomado_3, tomado_2, tomado_1, while a counter of 1 or less removes nothing.
     * inputMap itself is changed, and a missing or non-numeric counter throws before anything is
     * saved.
     */
    public void saveMap(Map<String, ?> inputMap, String tipo){
        int id = Integer.parseInt(inputMap.get("alarmIDcounter").toString());
        Log.d("idcounter", "" + id);
        while(id > 1){
            id--;
            if(inputMap.get("" + (id)) != null) {
                inputMap.remove("" + (id));
            }
            if(inputMap.get("tomado_" + id) != null) {
                inputMap.remove("tomado_" + (id));
            }
        }
        if (preferences != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = preferences.edit();
            // Any earlier string under tipo is removed and committed before the new JSON is put
            // and committed.
            editor.remove(tipo).commit();
            editor.putString(tipo , jsonString);
            editor.commit();
        }
    }

    /**
     * Same as saveMap except that when tipo contains "tomado" the counter is not read and nothing
     * is removed, and otherwise only the plain numeric keys are dropped while the tomado_ entries
     * stay.
     */
    public void modifyMap(Map<String, Object> inputMap, String tipo){
        if(!tipo.contains("tomado")) {
            int id = Integer.parseInt(inputMap.get("alarmIDcounter").toString());
            Log.d("idcounter", "" + id);
            while(id > 1){
                id--;
                if(inputMap.get("" + (id)) != null) {
                    inputMap.remove("" + (id));
                }
            }
        }
        if (preferences != null){
            JSONObject jsonObject = new JSONObject(inputMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(tipo).commit();
            editor.putString(tipo , jsonString);
            editor.commit();
        }else{
            Log.d("prefernces null", "no se pudo guardar nada en preferences porque es null");
        }
    }

    /**
     * Reads the JSON string under tipo, or an empty object when absent, back into a map; values
     * keep their JSON types, so numbers return as Integer, Long or Double rather than String. A
     * parse error is printed and an empty map is returned.
     */
    public Map<String, Object> loadMap(String tipo){
        Map<String,Object> outputMap = new HashMap<>();
        try{

            if (preferences != null){
                String jsonString = preferences.getString(tipo, (new JSONObject()).toString());
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> keysItr = jsonObject.keys();
                while(keysItr.hasNext()) {
                    String key = keysItr.next();
                    Object value = jsonObject.get(key);
                    outputMap.put(key, value);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return outputMap;
    }

    public ArrayList<Map<String, String>> queryArrayList(String query, String... args) {
        // Each query helper reconnects first when the handler is missing or the database it reads
        // is closed.
        if(db == null) connectDb();
        if(!db.mainIsOpen()) connectDb();
        return db.queryList(query, args);
    }
    public ArrayList<Map<String, String>> queryArrayListLocal(String query) {
        if(db == null) connectDb();
        if(!db.localIsOpen()) connectDb();
        return db.queryListLocal(query);
    }

    public Map<String, String> queryMap(String query){
        if(db == null) connectDb();
        if(!db.mainIsOpen()) connectDb();
        return db.querySingleton(query);
    }
    public Map<String, String> queryMapLocal(String query){
        if(db == null) connectDb();
        if(!db.localIsOpen()) connectDb();
        return db.querySingletonLocal(query);
    }

    /**
     * Builds one INSERT from the map: keys become the column list and values become single-quoted
     * literals with any ' doubled, e.g. {nombre: O'Hara} into table t gives insert into t (nombre)
     * values ('O''Hara'). Columns and values line up because both lists are filled in the same
     * pass over keySet. A null value throws at replaceAll.
     */
    public void archiveReport(Map<String, String> statsMap,String table) {
        Set<String> keys = statsMap.keySet();

        ArrayList stringArgs = new ArrayList();
        ArrayList values = new ArrayList();

        Iterator<String> i = keys.iterator();
        String key = null;
        String value = null;
        while(i.hasNext())
        {
            key = i.next();
            value = statsMap.get(key);
            value = value.replaceAll("'", "''");
            stringArgs.add(key);
            values.add("'" + value + "'");
        }

        String query = "insert into " + table + " (" + implode(stringArgs) +  ") values (" + implode(values) + ")";

        // Uses db directly, so connectDb must already have run or this throws.
        db.executeQuery(query);
    }

    /**
     * Same statement as archiveReport on the main database; returns 1 whatever the outcome.
     */
    public int insertWithMap(Map<String, String> reader, String mtable) {
        Set<String> keys = reader.keySet();
        ArrayList stringArgs = new ArrayList();
        ArrayList values = new ArrayList();

        Iterator<String> i = keys.iterator();
        String key = null;
        String value = null;
        while(i.hasNext())
        {
            key = i.next();
            value = reader.get(key);
            value = value.replaceAll("'", "''");
            stringArgs.add(key);
            values.add("'" + value + "'");
        }
        String query = "insert into " + mtable + " (" + implode(stringArgs) +  ") values (" + implode(values) + ")";
        db.executeQuery(query);
        return 1;
    }
    /**
     * Local-database variant of insertWithMap, also returning 1 whatever the outcome.
     */
    public int insertWithMapLocal(Map<String, String> reader, String mtable) {
        Set<String> keys = reader.keySet();

        ArrayList stringArgs = new ArrayList();
        ArrayList values = new ArrayList();

        Iterator<String> i = keys.iterator();
        String key = null;
        String value = null;
        while(i.hasNext())
        {
            key = i.next();
            value = reader.get(key);
            value = value.replaceAll("'", "''");
            stringArgs.add(key);
            values.add("'" + value + "'");
        }
        String query = "insert into " + mtable + " (" + implode(stringArgs) +  ") values (" + implode(values) + ")";
        db.executeQueryLocal(query);
        return 1;
    }

    /**
     * Sets each key to its quoted value with ' doubled; the where value goes in unquoted, so a
     * text value must arrive already quoted. E.g. {nombre: O'Hara}, table t, field id, value 5
     * gives update t set nombre='O''Hara' where id=5. Returns 1 whatever the outcome.
     */
    public int updateWithMap(Map<String, String> reader, String mtable, String field, String value){
        Set<String> keys = reader.keySet();
        ArrayList tmpArgs = new ArrayList();
        Iterator<String> i = keys.iterator();
        String key = null;
        String val = null;
        while(i.hasNext())
        {
            key = i.next();
            val = reader.get(key);
            val = val.replaceAll("'", "''");
            tmpArgs.add(key + "='" + val + "'");
        }
        String query = "update " + mtable + " set " + implode(tmpArgs) + " where " + field + "=" + value;
        db.executeQuery(query);
        return 1;
    }

    /**
     * Local-database variant of updateWithMap.
     */
    public int updateWithMapLocal(Map<String, String> reader, String mtable, String field, String value){
        Set<String> keys = reader.keySet();
        ArrayList tmpArgs = new ArrayList();
        Iterator<String> i = keys.iterator();
        String key = null;
        String val = null;
        while(i.hasNext())
        {
            key = i.next();
            val = reader.get(key);
            val = val.replaceAll("'", "''");
            tmpArgs.add(key + "='" + val + "'");
        }
        String query = "update " + mtable + " set " + implode(tmpArgs) + " where " + field + "=" + value;
        db.executeQueryLocal(query);
        return 1;
    }


    /**
     * Concatenates the lines with their line breaks dropped, then closes the stream.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Joins the items with ", " after removing "" and null entries. The caller's list is changed:
     * blanks are removed and the first item is taken out, so e.g. [a, "", b] returns "a, b" and
     * leaves the list as [b].
     */
    public static String implode(ArrayList<String> input){
        //remove any empty values from the list
        input.removeAll(Arrays.asList("",null));

        if (input.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // remove(0) both reads the first item and keeps the loop from appending it a second time.
        sb.append(input.remove(0));

        for (String item : input) {
            sb.append(", ");
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Posts dataObj as JSON to serverUrl/url with the stored session_id added as "sid" (an empty
     * string before any login) and a Basic Authorization header; dataObj itself gains the sid
     * entry. Returns the body of the first 200 answer, or null when every attempt fails, in which
     * case a background login is started so a later call can carry a fresh session. Blocks on the
     * network, so it must run off the main thread.
     */
    public String getData(String url,JSONObject dataObj){
        url = serverUrl + "/" + url;
        Log.d("url getdata",url);
        try {
            dataObj.put("sid", preferences.getString("session_id",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("url",url);

        HttpPost httppost;
        StringEntity se;
        String response = null;
        try {
            httppost = new HttpPost(url);
            String authorization = "app.user@mail.example" + ":" + "PASSWORD_PLACEHOLDER";
            httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
            
            httppost.setHeader("Content-Type","application/json");
            httppost.setHeader("Accept", "application/json");
            se = new StringEntity(dataObj.toString(),"UTF-8");
            httppost.setEntity(se);

            response = runHttpRequest(httppost);
        } catch (Exception e) {
            login();
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Returns at once; the new session is stored later by loginTask.onPostExecute on the main
     * thread.
     */
    public void login(){
        new loginTask().execute();
    }

    /**
     * Same request shape as getData but to login_app with an empty JSON body and no sid; returns
     * null on failure and blocks, which is why loginTask calls it from doInBackground.
     */
    public String login_app() {
        String url = serverUrl + "/login_app";
        JSONObject postData = new JSONObject();
        HttpPost httppost;
        StringEntity se;
        String response = null;
        try {
            httppost = new HttpPost(url);
            String authorization = "app.user@mail.example" + ":" + "PASSWORD_PLACEHOLDER";
            httppost.setHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
            httppost.setHeader("Content-Type","application/json");
            httppost.setHeader("Accept", "application/json");
            se = new StringEntity(postData.toString(),"UTF-8");
            httppost.setEntity(se);

            response = runHttpRequest(httppost);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }


    /**
     * Runs login_app in the background, then on the main thread saves the answer's "id" and
     * "expire" as session_id and expire.
     */
    private class loginTask extends AsyncTask<String,Integer,String>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String response = login_app();
            // Turns a missing answer into a fixed string that isSuccess recognises; here it fails
            // JSON parsing, so nothing is stored.
            if(response == null) response = "respuesta null";
            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", ""+values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            JSONObject jsonObject = null;
            try {
                // An answer without "id" or "expire" throws before commit and leaves the previous
                // session in place.
                jsonObject = new JSONObject(result);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("session_id", jsonObject.getString("id"));
                editor.putString("expire", jsonObject.getString("expire"));
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends up to 15 tries with no pause between them, using a 10 s connect and 30 s read timeout,
     * and returns the body of the first 200 answer. Each try runs a clone, so aborting one try
     * leaves the original request usable for the next. Any other status is aborted and retried; a
     * 500 also shows a short toast on the UI thread, which needs _context to be an Activity.
     */
    public String runHttpRequest(HttpPost postRequest) throws IOException{
        BasicHttpParams httpParams = new BasicHttpParams();
        int socketTimeout = 30000;//30 seconds
        int connectionTimeout = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

        HttpClient httpClient = new DefaultHttpClient(httpParams);

        IOException exception = null;

        for(int retryCount = 0; retryCount < 15; retryCount++) {
            try {
                HttpPost tmpRequest = (HttpPost) postRequest.clone();
                HttpResponse response = httpClient.execute(tmpRequest);
                int statusCode = response.getStatusLine().getStatusCode();
                Log.d("statusCode", "" + statusCode);
                if(statusCode == HttpURLConnection.HTTP_OK){
                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    String body = responseHandler.handleResponse(response);
                    httpClient.getConnectionManager().shutdown();
                    return body;
                }else if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    ((Activity) _context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast toast = Toast.makeText(_context, "Error interno de servidor", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });

                }
                // Aborting releases the connection of a non-200 answer before the next try.
                tmpRequest.abort();
            } catch (IOException e) {
                Log.d("error request", e.toString());
                exception = e;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        httpClient.getConnectionManager().shutdown();
        // The last IOException is thrown, or a generic one when every try got a reply but none was
        // 200.
        throw exception != null ? exception : new IOException("Sin respuesta valida del servidor");
    }

    /**
     * False for the tasks' "respuesta null" (getData got no answer) or an answer with "error";
     * any other answer counts as done.
     */
    public boolean isSuccess(String result){
        try {
            return !new JSONObject(result).has("error");
        } catch (JSONException e) {
            return !result.equals("respuesta null");
        }
    }

    /** One Volley queue for the app, so that requests and their retries start no new threads. */
    public RequestQueue getRequestQueue(){
        // Created on first use from _context and kept for every later call.
        if(requestQueue == null) requestQueue = Volley.newRequestQueue(_context);
        return requestQueue;
    }

    public void goBack(View v, Activity activity) {
        // Closes the given activity, returning to whatever lies under it in the back stack.
        activity.finish();
    }

    /**
     * Starts MainActivity in a new task and clears the current one, so Back from the menu does not
     * return to earlier screens.
     */
    public void goMenu(View v,Activity activity) {
        Intent mIntent = new Intent(activity,MainActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(mIntent);
        activity.finish();
    }

    /**
     * Turns each literal backslash followed by n into a real line break, so text stored with the
     * two characters shows as two lines.
     */
    public String unescape(String str){
        return str.replaceAll("\\\\n", "\\\n");
    }

    /**
     * Shows custom_dialog without a title bar, with message in dialogMessage and a close button
     * that dismisses it; the window is sized to wrap its content once shown.
     */
    public void displayDialog(String title,String message){
        final Dialog mDialog = new Dialog(_context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(mDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.setContentView(R.layout.custom_dialog);


        ((TextView)mDialog.findViewById(R.id.dialogMessage)).setText(message);
        ImageButton boton = mDialog.findViewById(R.id.closeDialogButton);
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
        mDialog.getWindow().setAttributes(lp);
    }

    /**
     * Dumps the current logcat buffer, keeps the lines that contain this process id, and writes
     * them to a file in the external storage root named from the current time and the stored
     * deviceID with spaces turned into underscores. An existing file of that name is replaced, and
     * the File is returned whether or not the write succeeded.
     */
    public File extractLogToFileAndWeb()
    {
        Date today = new Date();
        Locale locale = new Locale("es_PY");
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy-H:mm",locale);
        String deviceID = preferences.getString("deviceID","").replaceAll(" ","_");

        String dateString = format.format(today) + "-" + deviceID + "appLog.log";
        File sd = Environment.getExternalStorageDirectory();
        File appLogFile = new File (sd, dateString);
        if(appLogFile.exists()){
            appLogFile.delete();
        }
        int pid = android.os.Process.myPid();
        BufferedReader bufferedReader = null;
        try {
            String command = "logcat -d -v threadtime *:*";
            Process process = Runtime.getRuntime().exec(command);

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder builder = new StringBuilder();
            String currentLine = null;

            while ((currentLine = bufferedReader.readLine()) != null) {
                // Matches the pid anywhere in the line, since threadtime lines carry the pid as a
                // column.
                if(currentLine != null && currentLine.contains(String.valueOf(pid))){
                    builder.append(currentLine);
                    builder.append("\n");
                }
            }

            bufferedReader.close();
            process.destroy();

            // try-with-resources closes the writer even when write fails.
            try (FileWriter out = new FileWriter(appLogFile)) {
                out.write(builder.toString());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // The buffer is cleared even after a failed dump, so a later call only collects lines
            // logged after this one.
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return appLogFile;
    }

    /**
     * True below Android 6.0, when context or permissions is null, or when every listed permission
     * is granted; false at the first one missing.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Asks for internet and external storage read and write with request code PERMISSION_ALL only
     * when at least one is not yet granted; the answer arrives in the activity's
     * onRequestPermissionsResult.
     */
    public void pedirTodosLosPermisos(Activity activity){
        String[] PERMISSIONS = {
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        if(!hasPermissions(activity, PERMISSIONS)){
            ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSION_ALL);
        }
    }

    /**
     * Checks the same three permissions that pedirTodosLosPermisos asks for.
     */
    public boolean tienePermisosOtorgados(Activity activity) {
        boolean acceso = false;
        if(hasPermissions(activity,
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            acceso = true;
        }
        return acceso;
    }

}
