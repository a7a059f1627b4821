/*
 * Registers a client from six form fields. registrar checks the fields in a fixed order and stops
 * at the first empty one with a validation dialog. Otherwise it copies each value into sendJson
 * under its server key before starting getDataTask with "add_client". When the answer comes back,
 * an "error" key shows its text in the same dialog and keeps the form open; any other JSON object
 * shows a toast and finishes the activity; an unparsable or null answer is only logged.
 */
package py.com.mambo.dermobeauty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import py.com.mambo.dermobeauty.system.CtxSingleton;

/**
 * Creates a client account through Ctx.getData("add_client") and returns to the login screen,
 * where the new email and password log in.
 */
public class RegistroActivity extends AppCompatActivity {

    Ctx ctx;

    EditText nombreEditText;
    EditText emailEditText;
    EditText passwordEditText;
    EditText telefonoEditText;
    EditText direccionEditText;
    EditText ciudadEditText;

    private ProgressBar spinner;

    /**
     * Created once in onCreate and reused by every attempt; keys set before a validation stop stay
     * until a later attempt overwrites them.
     */
    JSONObject sendJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        ctx = CtxSingleton.getInstance().ctx;

        sendJson = new JSONObject();

        nombreEditText = findViewById(R.id.nombreEditText);
        emailEditText = findViewById(R.id.emailEditText);
        passwordEditText = findViewById(R.id.passwordEditText);
        telefonoEditText = findViewById(R.id.telefonoEditText);
        direccionEditText = findViewById(R.id.direccionEditText);
        ciudadEditText = findViewById(R.id.ciudadEditText);

        spinner = findViewById(R.id.progressBar);
        spinner.setVisibility(View.GONE);
    }

    public void registrar(View v) {
        // The three arrays run in parallel by index: index 1 pairs the key "email", the prompt "su
        // email" and emailEditText.
        String[] campos = {"nombre", "email", "password", "telefono", "direccion", "ciudad"};
        String[] nombres = {"su nombre", "su email", "su contraseña", "su teléfono", "su dirección", "su ciudad"};
        EditText[] editTexts = {nombreEditText, emailEditText, passwordEditText, telefonoEditText, direccionEditText, ciudadEditText};

        try {
            for (int i = 0; i < campos.length; i++) {
                String valor = editTexts[i].getText().toString();
                // Only an empty string stops the loop; a field holding only spaces passes.
                if (valor.length() == 0) {
                    mostrarValidacion("Favor ingresar " + nombres[i]);
                    // Leaving here sends nothing, so the dialog names one missing field per
                    // attempt.
                    return;
                }
                sendJson.put(campos[i], valor);
            }

            new getDataTask().execute("add_client");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void mostrarValidacion(String mensaje) {
        AlertDialog alertDialog = new AlertDialog.Builder(RegistroActivity.this).create();
        alertDialog.setTitle("Validación");
        alertDialog.setMessage(mensaje);

        // The single button only dismisses the dialog; the typed values stay in the form.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private class getDataTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... actions) {
            // Runs on the background thread and reads sendJson, which registrar filled completely
            // before execute.
            String result = ctx.getData(actions[0], sendJson);
            if (result == null) {
                result = "respuesta null";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Hidden before parsing, so it also disappears when the answer cannot be read.
            spinner.setVisibility(View.GONE);

            try {
                JSONObject jsonObject = new JSONObject(result);
                // The key's presence decides, whatever else the object holds.
                if (jsonObject.has("error")) {
                    mostrarValidacion(jsonObject.getString("error"));
                } else {
                    Toast.makeText(RegistroActivity.this, "Cuenta creada, ya podés iniciar sesión", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (JSONException e) {
                Log.d("result", result);
                e.printStackTrace();
            }
        }
    }
}
