package py.com.mambo.dermobeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import py.com.mambo.dermobeauty.system.App;

public class WelcomeTest extends AppTestSupport {

    @Test
    public void firstLaunchAsksPermissionsThenLoadsTheCatalogueAndGoesToLogin() {
        ActivityController<Welcome> controller = Robolectric.buildActivity(Welcome.class).setup();
        Welcome welcome = controller.get();
        assertTrue(App.get() instanceof App);
        assertNotNull(AppTestSupport.find(welcome.getWindow().getDecorView(), "Ingresar"));
        assertTrue(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertEquals("", ctx.preferences.getString("ultima_actualizacion", ""));

        grantPermissions();
        controller.pause().resume();
        waitForToast("Datos actualizados");
        assertEquals(3, count("sucursales"));
        assertEquals(5, count("servicios"));
        assertEquals(9, count("profesionales"));

        click(welcome, "Ingresar");
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
