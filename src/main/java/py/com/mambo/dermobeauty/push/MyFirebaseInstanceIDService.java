/*
 * Reports each new Firebase messaging token to the server. onNewToken passes it to
 * sendRegistrationToServer, which stores the token and the saved cliente_id (empty string when
 * none) in the shared jsonObject field and starts tokenTask. The task sends that object through
 * ctx.getData under upload_token off the main thread and logs the reply on the main thread.
 */
package py.com.mambo.dermobeauty.push;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.Ctx;
import py.com.mambo.dermobeauty.system.CtxSingleton;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseIIDService";
    Ctx ctx;
    /**
     * Reused across calls; put replaces the token and cliente_id keys, so the task sends whatever
     * values were set last.
     */
    JSONObject jsonObject = new JSONObject();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token: " + token);
        sendRegistrationToServer(token);
    }

    private void sendRegistrationToServer(String token) {

        ctx = CtxSingleton.getInstance().ctx;
        try {
            jsonObject.put("token", token);
            String id = ctx.preferences.getString("cliente_id","");
            jsonObject.put("cliente_id", id);

            Log.d("token json", jsonObject.toString());
            new tokenTask().execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private class tokenTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String s = ctx.getData("upload_token", jsonObject);
            // A null reply is replaced by fixed text, so the result logged in onPostExecute is
            // never null.
            if (s == null) {
                s = "respuesta null";
            }
            return s;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", values[0] + "");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("result", result);
        }
    }
}
