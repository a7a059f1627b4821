/*
 * Tests of the launcher screen and the catalogue refresh. A first launch asks for permissions,
 * downloads the catalogue and goes to Login. Later launches go to Login or to the home screen,
 * depending on whether a client is stored. Refresh is driven by the stored last-update timestamp,
 * which storeLastUpdate backdates. The last test compares two ways of writing rows: the home
 * screen matches rows by key, while Welcome empties each table first.
 */
package py.com.mambo.dermobeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import py.com.mambo.dermobeauty.system.App;

public class WelcomeTest extends AppTestSupport {

    @Test
    public void firstLaunchAsksPermissionsThenLoadsTheCatalogueAndGoesToLogin() {
        ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
        Welcome welcome = controller.get();
        // Helpers that use App.get() act on the same Application the activity runs in.
        assertSame(App.get(), welcome.getApplication());
        assertNotNull(AppTestSupport.find(welcome.getWindow().getDecorView(), "Ingresar"));
        assertTrue(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        // An empty last-update value means the catalogue has never been loaded.
        assertEquals("", ctx.preferences.getString("ultima_actualizacion", ""));

        grantPermissions();
        controller.pause().resume();
        waitForToast("Datos actualizados");
        // 3 branches, 5 services and 9 professionals: the full catalogue.
        assertEquals(3, count("sucursales"));
        assertEquals(5, count("servicios"));
        assertEquals(9, count("profesionales"));

        click(welcome, "Ingresar");
        started(welcome, LoginActivity.class);
    }

    /**
     * Writes a time secondsAgo in the past, with hour, minute and second unpadded, for example
     * "2024-01-05 9:5:3". commit() writes it synchronously before the next activity reads it. The
     * exact string is returned so callers can compare against it.
     */
    String storeLastUpdate(int secondsAgo) {
        String when = DateTimeFormat.forPattern("yyyy-MM-dd H:m:s").print(new DateTime().minusSeconds(secondsAgo));
        ctx.preferences.edit().putString("ultima_actualizacion", when).commit();
        return when;
    }

    @Test
    public void laterLaunchesOpenHomeOrLoginAndRefreshOnlyAfterTenMinutes() {
        grantPermissions();
        // 630 s ago and no client stored: Welcome opens Login and leaves the timestamp exactly as
        // written.
        String recent = storeLastUpdate(10 * 60 + 30);
        started(Robolectric.buildActivity(Welcome.class).setup().get(), LoginActivity.class);
        assertEquals(recent, ctx.preferences.getString("ultima_actualizacion", ""));

        storeClient("1");
        // 660 s ago with client "1" stored: Welcome opens the home screen, the timestamp is
        // replaced and the catalogue is reloaded.
        String old = storeLastUpdate(11 * 60);
        started(Robolectric.buildActivity(Welcome.class).setup().get(), MainActivity.class);
        // Only inequality is checked, because the new timestamp is "now" and cannot be known
        // exactly.
        assertTrue(!old.equals(ctx.preferences.getString("ultima_actualizacion", "")));
        waitForToast("Datos actualizados");
        assertEquals(3, count("sucursales"));
    }

    @Test
    public void homeScreenRefreshBringsCatalogueChangesToTheMainDatabase() throws Exception {
        loadCatalogue();
        // Changing the server's data in place changes what the next refresh returns, so the new
        // title proves the refresh fetched fresh data.
        server.datos.getJSONArray("sucursales").getJSONObject(0).put("title", "Sucursal Centro renovada");
        storeLastUpdate(11 * 60);
        // Clears earlier toasts, such as the one from loadCatalogue, so the wait can only be met
        // by this refresh.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast("Datos actualizados");
        assertEquals("Sucursal Centro renovada", ctx.queryMap("select title from sucursales where id=1").get("title"));
        // Row 1 now has the new title and there are still 3 rows, so the refresh updated rows
        // rather than adding them.
        assertEquals(3, count("sucursales"));
    }

    @Test
    public void homeUpsertsMatchProfessionalsOnAllThreeKeysWhileWelcomeEmptiesEachTableFirst() throws Exception {
        Welcome welcome = loadCatalogue();
        // Only create() runs, so the two update calls below are invoked directly by the test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        // Both rows are professional 1 with tipo 1. Row (1,1,1) already exists, so only its hours
        // change; "07:00" is read back as "07:00:00". Row (1,1,3) is new, so the count goes from 9
        // to 10.
        main.updateLocalProfesionales(new JSONArray("[{profesional_id: 1, tipo: 1, sucursal_id: 1, nombre: 'Ana Benítez', hora_inicio: '07:00', hora_fin: '18:00'},"
                + "{profesional_id: 1, tipo: 1, sucursal_id: 3, nombre: 'Ana Benítez', hora_inicio: '08:00', hora_fin: '12:00'}]"));
        assertEquals(10, ctx.queryArrayListLocal("select * from profesionales").size());
        assertEquals("07:00:00", ctx.queryMapLocal("select hora_inicio from profesionales where profesional_id=1 and tipo=1 and sucursal_id=1").get("hora_inicio"));

        JSONArray one = new JSONArray("[{id: 2, agency_id: 20, title: 'Shopping', text: '', link: ''}]");
        // The home screen's update keeps all 3 branches and only rewrites id 2's title.
        main.updateLocalSucursales(one);
        assertEquals(3, ctx.queryArrayListLocal("select * from sucursales").size());
        assertEquals("Shopping", ctx.queryMapLocal("select title from sucursales where id=2").get("title"));
        // Welcome's update with the same single row empties the table first, leaving just that one
        // row.
        welcome.updateLocalSucursales(one);
        assertEquals(1, ctx.queryArrayListLocal("select * from sucursales").size());
    }
}
