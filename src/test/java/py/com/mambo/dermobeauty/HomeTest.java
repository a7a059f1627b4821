/*
 * Robolectric tests of the home screen and of the screens its buttons open. Most tests build the
 * home activity, click a button by its label and take the Intent it started. They then build the
 * target activity from that same Intent, so the target gets exactly what the home screen sent. The
 * branch test loads the catalogue first. The social-page test registers handlers with the shadow
 * package manager, which changes the link the home screen picks.
 */
package py.com.mambo.dermobeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import py.com.mambo.dermobeauty.system.App;

public class HomeTest extends AppTestSupport {

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * can be clicked. Each call builds a new instance.
     */
    MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * getNextStartedActivity removes the Intent from the shadow's queue, so a second call for the
     * same click would see nothing. It returns null if the button started no activity.
     */
    Intent open(String button) {
        MainActivity main = home();
        click(main, button);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void branchesListEveryRowWithItsMapAndNavigation() {
        loadCatalogue();
        Intent intent = open("Encontranos");
        // The activity is built from the captured Intent rather than a blank one, so any extras
        // the home screen set reach it.
        EncontranosActivity activity = Robolectric.buildActivity(EncontranosActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.sucursalesList);
        // Three rows: one per branch in the loaded catalogue, which WelcomeTest also counts as 3.
        assertEquals(3, list.getAdapter().getCount());

        // Passing null as the convertView makes the adapter inflate a new view for row 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Sucursal Centro", text(row, R.id.sucursalTitle));
        // The row's text shows the address and the opening hours on two lines, joined by a
        // newline.
        assertEquals("Palma 456 c/ Alberdi\nLunes a sábado de 8 a 19", text(row, R.id.sucursalText));
        ImageButton map = row.findViewById(R.id.mapButton);
        // getCreatedFromResId tells which drawable resource the button shows. Before the click it
        // is the normal one; after performClick it must have switched to the clicked one.
        assertEquals(R.drawable.ver_mapa_button_normal, shadowOf(map.getDrawable()).getCreatedFromResId());
        map.performClick();
        assertEquals(R.drawable.ver_mapa_button_clicked, shadowOf(map.getDrawable()).getCreatedFromResId());
        // The map is opened through a started Intent whose data carries the branch's latitude and
        // longitude as the query.
        assertEquals("https://maps.example/?q=-25.2823,-57.6351", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, "Menú");
        Intent menu = started(activity, MainActivity.class);
        // The whole flag word is compared, so any extra flag fails the test. NEW_TASK with
        // CLEAR_TASK makes Menú replace the task's back stack instead of stacking a second home
        // screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, menu.getFlags());
        assertTrue(activity.isFinishing());

        // A second instance is needed because the first one is already finishing after Menú.
        EncontranosActivity other = Robolectric.buildActivity(EncontranosActivity.class, intent).setup().get();
        click(other, "Volver");
        assertTrue(other.isFinishing());
    }

    @Test
    public void promotionsComeFromTheServerAndOpenTheirLink() {
        Intent intent = open("Promociones");
        PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.promosList);
        // The promotions arrive from the server asynchronously, and the adapter stays null until
        // they do, so the test polls instead of reading it at once.
        waitFor("the promotions", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter holds only titles, while activity.promos keeps the full objects with their
        // links. The two are read by the same index.
        assertEquals("2x1 en limpieza facial", list.getAdapter().getItem(0));
        assertEquals("https://promos.example/limpieza", activity.promos.get(0).getLink());

        // Clicks position 1 (id 1) without a view, so the link opened must be the second
        // promotion's.
        list.performItemClick(null, 1, 1);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://promos.example/masajes", link.getDataString());
    }

    @Test
    public void chatLoadsItsPageWithJavaScriptAndClosesTheLoadingDialog() {
        Intent intent = open("Chat");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://apps.chatdemo.example/chat/salon", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // Robolectric does not load pages, so the registered WebViewClient is called by hand. This
        // shows that the client's onPageFinished is what hides the loading dialog.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://apps.chatdemo.example/chat/salon");
        assertFalse(loading.isShowing());
    }

    String social(MainActivity main, String button) {
        click(main, button);
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    /**
     * Registers an activity, named after the first scheme, that answers ACTION_VIEW in the DEFAULT
     * category for every scheme given. For example, appFor("fb") adds app.fb/app.fb.Main for fb:
     * URIs. With checkActivities(true), an Intent that no activity resolves makes startActivity
     * throw.
     */
    void appFor(String... schemes) {
        ComponentName app = new ComponentName("app." + schemes[0], "app." + schemes[0] + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        shadowOf(App.get().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(App.get().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void socialPagesUseTheirAppWhenThereIsOneElseTheBrowser() throws Exception {
        // From here on, starting an Intent with no matching activity fails.
        shadowOf(App.get()).checkActivities(true);
        // A browser-like handler for http and https, so the web links resolve while no social app
        // is present.
        appFor("http", "https");
        // One home activity serves both halves of the test. The changed links after the apps are
        // added show that the choice is made at click time, not when the activity is created.
        MainActivity main = home();
        assertEquals("http://www.facebook.com/SampleClinicPage", social(main, "Facebook"));
        assertEquals("https://twitter.com/sampleclinic", social(main, "Twitter"));
        assertEquals("https://instagram.com/sampleclinicstudio", social(main, "Instagram"));

        appFor("fb");
        appFor("twitter");
        // One app is detected by its installed package rather than by a scheme handler, and the
        // link chosen for it is still an http one, with a different path.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(App.get().getPackageManager()).installPackage(instagram);
        assertEquals("fb://page/100000000000001", social(main, "Facebook"));
        assertEquals("twitter://user?screen_name=sampleclinic", social(main, "Twitter"));
        assertEquals("http://instagram.com/_u/sampleclinicstudio", social(main, "Instagram"));
    }
}
