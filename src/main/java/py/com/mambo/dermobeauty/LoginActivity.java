/*
 * Signs a client in by email and password. On creation it calls ctx.login, and if the preferences
 * already hold a cliente_id it goes straight to MainActivity. Otherwise login_local checks the two
 * fields, puts them in sendJson and runs getDataTask, which sends the login_local action through
 * ctx.getData off the main thread. A "nop" reply shows an error, while a JSON reply is saved as
 * cliente_* preferences before MainActivity opens. After a successful login with Play services
 * available, the app subscribes to the news topic and tokenTask uploads the Firebase token
 * together with the client id.
 */
package py.com.mambo.dermobeauty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.system.CtxSingleton;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Body of the upload_token request. sendRegistrationToServer fills it and tokenTask reads it
     * on a background thread.
     */
    JSONObject jsonObject = new JSONObject();

    EditText passwordEditText;
    EditText emailEditText;

    Ctx ctx;

    private ProgressBar spinner;

    /**
     * Body of the login request. It is created once in onCreate and reused, so each attempt
     * overwrites the email and password keys.
     */
    JSONObject sendJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ctx = CtxSingleton.getInstance().ctx;
        ctx.login();

        String cliente_id_login = ctx.preferences.getString("cliente_id", "");

        // An empty string, which is the default when nothing is stored, means no client is signed
        // in.
        if (cliente_id_login.length() > 0) {
            Log.d("tambien entro aca","aca");
            Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(mainActivity);
            // finish drops this screen, so pressing Back from MainActivity does not return to the
            // login screen.
            finish();
        }

        sendJson = new JSONObject();
        
        passwordEditText = findViewById(R.id.passwordEditText);
        emailEditText = findViewById(R.id.emailEditText);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);

        final ImageButton iniciarSessionButton = findViewById(R.id.iniciarSessionButton);

        // Pressing Done on the keyboard in the password field clicks the sign-in button, which
        // runs the same handler as a tap.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    iniciarSessionButton.performClick();
                    handled = true;
                }

                return handled;
            }
        });
    }
    
    public void createAccount(View view) {
        Intent intent = new Intent(getApplicationContext(), RegistroActivity.class);
        startActivity(intent);
    }

    public void login_local(View v) {

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        String message_validation = "";

        if (password.length() == 0) {
            message_validation = "Favor ingresar su contraseña";
        }
        // Email is checked last, so when both fields are empty its message is the one shown.
        if (email.length() == 0) {
            message_validation = "Favor ingresar su email";
        }

        if (message_validation.length() > 0) {

            AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
            alertDialog.setTitle("Validación");
            alertDialog.setMessage(message_validation);

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            alertDialog.show();

            // Returning here means no request is sent until both fields are filled.
            return;
        }

        try {
            sendJson.put("email", email);
            sendJson.put("password", password);

            // The action name becomes the task's first parameter, and doInBackground uses it as
            // the request action.
            new getDataTask().execute("login_local");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. On a resolvable error it shows the
     * system dialog but still returns false, so notifications are skipped for this login.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS) {
            if(apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    private void logToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, getString(R.string.msg_token_fmt, token));
    }

    private void subscribe() {
        // subscribeToTopic runs asynchronously, so the toast appears without waiting for the
        // subscription to finish.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        String msg = getString(R.string.msg_subscribed);
        Log.d(TAG, msg);
        Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the sign-in request. onPreExecute and onPostExecute run on the UI thread and show or
     * hide the spinner, while doInBackground makes the blocking ctx.getData call.
     */
    private class getDataTask extends AsyncTask<String, Integer, String> {

        getDataTask() {
            super();
        }

        protected void onPreExecute (){
            super.onPreExecute();
            // Inicio el ProgressBar
            spinner.setVisibility(View.VISIBLE); // spinner continua visible hasta que la tarea se ejecuta completa
        }
        
        @Override
        protected String doInBackground(String... actions) {

            String action = actions[0];

            // the password is left out of the log
            Log.d("sendJson", sendJson.optString("email"));

            String result =  ctx.getData(action, sendJson);

            // A null reply becomes "respuesta null", which is neither "nop" nor JSON. The JSON
            // parse in onPostExecute then fails and the user is told.
            if (result == null) {
                result = "respuesta null";
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate", progress[0]+"");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            spinner.setVisibility(View.GONE);

            // "nop" is the rejection reply. Any other text is parsed as the client's JSON object.
            if (result.equals("nop")) {

                AlertDialog alertDialog = new AlertDialog.Builder(LoginActivity.this).create();
                alertDialog.setTitle("Validación");
                alertDialog.setMessage("Email o contraseña invalida");

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                alertDialog.show();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // getString throws if any of these five keys is missing, so nothing is saved
                    // unless all of them are present.
                    String idCliente = jsonObject.getString("id");
                    String nombreCliente = jsonObject.getString("nombre");
                    String telefonoCliente = jsonObject.getString("telefono");
                    String direccionCliente = jsonObject.getString("direccion");
                    String ciudadCliente = jsonObject.getString("ciudad");
                    SharedPreferences.Editor edit = ctx.preferences.edit();
                    edit.putString("cliente_id", idCliente);
                    edit.putString("cliente_nombre", nombreCliente);
                    // The email is taken from the input field, not from the reply, so it is stored
                    // exactly as typed.
                    edit.putString("cliente_email", emailEditText.getText().toString());
                    edit.putString("cliente_telefono", telefonoCliente);
                    edit.putString("cliente_direccion", direccionCliente);
                    edit.putString("cliente_ciudad", ciudadCliente);
                    // commit writes synchronously, so cliente_id is stored before
                    // sendRegistrationToServer reads it and before MainActivity starts.
                    edit.commit();

                    if (checkPlayServices()) {
                        subscribe();
                        sendRegistrationToServer();
                    } else {
                        Toast.makeText(LoginActivity.this, "Notificaciones no activadas", Toast.LENGTH_LONG).show();
                    }

                    Intent mainActivity = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(mainActivity);
                    finish();

                } catch (JSONException e) {
                    // This catch covers both a malformed reply and the "respuesta null"
                    // placeholder, and the user stays on this screen.
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "No se pudo iniciar sesión", Toast.LENGTH_LONG).show();
                }

            }

        }

    }

    private void sendRegistrationToServer() {

        String token = FirebaseInstanceId.getInstance().getToken();

        try {
            // JSONObject.put with a null value removes the key, so when no token is available yet
            // the request carries only cliente_id.
            jsonObject.put("token", token);
            String cliente_id = ctx.preferences.getString("cliente_id", "");
            jsonObject.put("cliente_id", cliente_id);

            Log.d("token json",jsonObject.toString());

            new tokenTask().execute();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends jsonObject with the upload_token action. The reply is only logged and does not change
     * the flow.
     */
    private class tokenTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute (){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... actions) {

            String result =  ctx.getData("upload_token", jsonObject);

            if (result == null) {
                result = "respuesta null";
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate", progress[0]+"");
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // result is never null here because doInBackground replaces a null reply.
            Log.d("result", result);

        }

    }

    public void resetPassword(View view) {
        // Opens the server's enviar_mail page, built from ctx.serverUrl, in whatever app handles
        // ACTION_VIEW for that URL.
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(ctx.serverUrl+"/enviar_mail"));
        startActivity(intent);
    }

}
