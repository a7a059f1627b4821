/*
 * Base for the app's Robolectric tests. Before each test it starts a ClinicServer stub, replaces
 * the singleton Ctx with one built on the current App and points its serverUrl at the stub; after
 * each test it stops the stub. Background tasks deliver results through the main looper, which
 * Robolectric runs only when idled, so waitFor alternates idling with short sleeps until a
 * condition holds, and the toast and dialog waits build on it. The other helpers set up data, find
 * views by their text and check which activity was started next.
 */
package py.com.mambo.dermobeauty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import clinic.ClinicServer;
import py.com.mambo.dermobeauty.system.App;
import py.com.mambo.dermobeauty.system.CtxSingleton;

/** Starts the stub clinic server for each test and points the app's shared Ctx at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    ClinicServer server;
    Ctx ctx;

    @Before
    public void startServer() throws Exception {
        server = new ClinicServer(0);
        // The singleton outlives one test's application: give it this test's context.
        CtxSingleton.getInstance().ctx = new Ctx(App.get());
        ctx = CtxSingleton.getInstance().ctx;
        // Set before any activity starts, so every server call in the test reaches the stub.
        ctx.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        // @After runs even when the test fails, so no stub outlives its test.
        server.stop();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The 20-second deadline is wall-clock time, since background threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to finish between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String waitForDialog(String title) {
        // The dialog must be showing and titled as asked, so an earlier dismissed dialog with the
        // same title does not count.
        waitFor("dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void pressDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling runs the click's posted effects before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void grantPermissions() {
        shadowOf(App.get()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The first launch, as the app does it: the catalogue comes from the server into SQLite. */
    Welcome loadCatalogue() {
        grantPermissions();
        // setup runs the activity through create, start and resume; the toast marks the end of the
        // catalogue download.
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        waitForToast("Datos actualizados");
        return welcome;
    }

    void storeClient(String id) {
        // commit writes synchronously, so the next activity reads the id.
        ctx.preferences.edit().putString("cliente_id", id).commit();
    }

    int count(String table) {
        return ctx.queryArrayList("select * from " + table).size();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The next screen that the activity started, checked to be the given one. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        // The assertion compares the class name of the started target with the given screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Clicks the view that shows the text, as a user would. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("No view shows " + text);
        }
        view.performClick();
    }

    static View find(View view, String text) {
        // contentEquals compares characters, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first, in child order; the first match wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
