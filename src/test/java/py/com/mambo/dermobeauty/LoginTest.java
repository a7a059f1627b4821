/*
 * Tests of login, registration, password reset and push-token upload against the test server. The
 * login helper fills the two fields and presses the button without waiting. Each test then waits
 * for the asynchronous outcome: a started activity, a validation dialog or a toast. Successful
 * login is checked through the shared preferences, which must hold the client's profile and a
 * session id that the server issued.
 */
package py.com.mambo.dermobeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import py.com.mambo.dermobeauty.push.MyFirebaseInstanceIDService;

public class LoginTest extends AppTestSupport {

    /**
     * A new activity on every call. Callers do the waiting, because the answer comes back on
     * another thread.
     */
    LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.iniciarSessionButton).performClick();
        return activity;
    }

    @Test
    public void rightPairStoresTheClientAndOpensTheHomeScreen() {
        LoginActivity activity = login("maria@correo.example", "secreta1");
        // peekNextStartedActivity leaves the Intent in the queue, so started() can still check it
        // on the next line.
        waitFor("MainActivity", () -> shadowOf(activity).peekNextStartedActivity() != null);

        started(activity, MainActivity.class);
        // The client id is kept as a string, here "1".
        assertEquals("1", ctx.preferences.getString("cliente_id", ""));
        assertEquals("María González", ctx.preferences.getString("cliente_nombre", ""));
        assertEquals("maria@correo.example", ctx.preferences.getString("cliente_email", ""));
        assertEquals("Notificaciones no activadas", ShadowToast.getTextOfLatestToast());
        // The stored session id must be one of the server's sessions, and the stored expiry must
        // be the one the server recorded for it.
        assertTrue(server.sesiones.containsKey(ctx.preferences.getString("session_id", "")));
        assertEquals(server.sesiones.get(ctx.preferences.getString("session_id", "")), ctx.preferences.getString("expire", ""));
    }

    @Test
    public void emptyFieldsAndWrongPairAreRefused() {
        // Both fields are empty, but the email message comes first, so the email is checked before
        // the password.
        login("", "");
        assertEquals("Favor ingresar su email", waitForDialog("Validación"));
        // The neutral button closes the dialog before the next attempt.
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        login("maria@correo.example", "");
        assertEquals("Favor ingresar su contraseña", waitForDialog("Validación"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        LoginActivity activity = login("maria@correo.example", "otra");
        assertEquals("Email o contraseña invalida", waitForDialog("Validación"));
        // After a wrong pair, no client id is stored and no screen is opened.
        assertEquals("", ctx.preferences.getString("cliente_id", ""));
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        // With the server stopped, the call fails and login reports it with a toast instead of a
        // dialog. It still does not navigate.
        server.stop();
        LoginActivity offline = login("maria@correo.example", "secreta1");
        waitForToast("No se pudo iniciar sesión");
        assertEquals(null, shadowOf(offline).peekNextStartedActivity());
    }

    @Test
    public void resetPasswordOpensTheServersPageInTheBrowser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, "Olvidé mi contraseña");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The reset link is the running server's base URL plus /enviar_mail, so the app and the
        // test share one server address.
        assertEquals(server.url() + "/enviar_mail", intent.getDataString());
    }

    @Test
    public void registrationCreatesAClientThatThenLogsIn() {
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(loginActivity, "Crear cuenta");
        Intent intent = started(loginActivity, RegistroActivity.class);

        RegistroActivity activity = Robolectric.buildActivity(RegistroActivity.class, intent).setup().get();
        // fields and values are parallel arrays: fields[i] gets values[i].
        int[] fields = {R.id.nombreEditText, R.id.emailEditText, R.id.passwordEditText,
                R.id.telefonoEditText, R.id.direccionEditText, R.id.ciudadEditText};
        // The email is the one already used by the login tests, which sets up the duplicate-email
        // error on the second attempt.
        String[] values = {"Laura Ortiz", "maria@correo.example", "clave9", "0971 555 000", "Eligio Ayala 99", "Luque"};
        // Stops one short of the end, leaving the city empty, so the first attempt fails local
        // validation on the city.
        for (int i = 0; i < fields.length - 1; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        click(activity, "Crear cuenta");
        assertEquals("Favor ingresar su ciudad", waitForDialog("Validación"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        ((EditText) activity.findViewById(R.id.ciudadEditText)).setText(values[5]);
        click(activity, "Crear cuenta");
        // Once every field is filled, the rejection comes from the server's duplicate-email check.
        assertEquals("El email ya está registrado", waitForDialog("Validación"));
        pressDialogButton(AlertDialog.BUTTON_NEUTRAL);

        ((EditText) activity.findViewById(R.id.emailEditText)).setText("laura@correo.example");
        click(activity, "Crear cuenta");
        // Success closes the registration screen and shows a toast.
        waitFor("the screen to close", activity::isFinishing);
        assertEquals("Cuenta creada, ya podés iniciar sesión", ShadowToast.getTextOfLatestToast());

        // The new account logs in with the password given at registration. The stored name proves
        // that the profile returned is the new client's.
        LoginActivity again = login("laura@correo.example", "clave9");
        waitFor("MainActivity", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals("Laura Ortiz", ctx.preferences.getString("cliente_nombre", ""));
    }

    @Test
    public void aNewPushTokenReachesTheServerForTheStoredClient() {
        // The service reads this client id from the preferences when a token arrives.
        storeClient("1");
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        // onNewToken is called directly. The upload is asynchronous, so the test polls the
        // server's token map for client "1".
        service.onNewToken("token-nuevo");
        waitFor("the token upload", () -> "token-nuevo".equals(server.tokens.get("1")));
    }
}
