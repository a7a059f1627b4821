/*
 * Runs as a JUnit test but is used as a demo: it asserts nothing and only waits. It walks the view
 * tree to print the text each screen shows. Along the way it takes the launcher through the
 * permission request and the catalogue load, opens Login, and waits for a session.
 */
package py.com.mambo.dermobeauty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here: the stub clinic server, then the launcher
 * Welcome, whose permission request is accepted; prints what each screen shows.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
public class StartApp extends AppTestSupport {

    static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first over the tree. Only shown TextViews with text are printed, and this includes
     * buttons and edit fields, since they extend TextView.
     */
    static void show(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() {
        System.out.println("Clinic server stand-in at " + ctx.serverUrl);
        ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
        show(controller.get());
        System.out.println("   asks for: " + String.join(", ", shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions));
        grantPermissions();
        // After granting, the pause and resume cycle is what is followed by the catalogue load
        // here, as in WelcomeTest.
        controller.pause().resume();
        waitForToast("Datos actualizados");
        System.out.println("   toast: " + ShadowToast.getTextOfLatestToast() + " (" + count("sucursales") + " sucursales, "
                + count("servicios") + " servicios, " + count("profesionales") + " profesionales)");
        click(controller.get(), "Ingresar");
        // Login is built from the Intent that Welcome started.
        Activity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        show(login);
        // Login gets a session without any user input. The wait ends once the preferences hold a
        // non-empty session id.
        waitFor("the session", () -> !ctx.preferences.getString("session_id", "").isEmpty());
        System.out.println("   session from login_app, expires " + ctx.preferences.getString("expire", ""));
    }
}
