/*
 * Tests the two screens that come before first use. Privacidad enables Confirm only while the
 * privacy box is ticked, stores the advertising choice and hands over to PermissionsActivity, and
 * on a later launch it finishes and hands over at once. PermissionsActivity requests only the
 * permissions not yet granted and opens FirstTime whatever the answer.
 */
package com.midavex.nfc;

import static com.midavex.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.midavex.Pruebas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Consent, then the runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class PrivacidadTest {
    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Pruebas.preparar();
    }

    @Test
    public void confirmarSoloConLaCasillaYUnaVezAceptadaSigueDirecto() {
        Privacidad a = Robolectric.buildActivity(Privacidad.class).setup().get();
        CheckBox privacidad = a.findViewById(R.id.cbPrivacidad);
        Button confirmar = a.findViewById(R.id.btConfirmar);
        // Confirm follows the privacy box both ways: ticked enables it, unticked disables it
        // again.
        assertFalse(confirmar.isEnabled());
        privacidad.setChecked(true);
        assertTrue(confirmar.isEnabled());
        privacidad.setChecked(false);
        assertFalse(confirmar.isEnabled());
        privacidad.setChecked(true);
        ((CheckBox) a.findViewById(R.id.cbPublicidad)).setChecked(true);
        confirmar.performClick();
        // The advertising box is saved as the default-preferences boolean "publicidad".
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("publicidad", false));
        assertEquals(PermissionsActivity.class.getName(), siguiente(a).getComponent().getClassName());
        assertTrue(a.isFinishing());

        Privacidad otra = Robolectric.buildActivity(Privacidad.class).setup().get();
        // Consent is remembered: a second launch finishes at once and still hands over to
        // PermissionsActivity.
        assertTrue(otra.isFinishing());
        assertEquals(PermissionsActivity.class.getName(), siguiente(otra).getComponent().getClassName());
    }

    @Test
    public void pidePermisosQueFaltanYDespuesAbreFirstTime() {
        // CAMERA is granted beforehand, so three permissions remain to be asked for, with
        // READ_PHONE_STATE last.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionsActivity a = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        String[] pedidos = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, pedidos.length);
        assertEquals(Manifest.permission.READ_PHONE_STATE, pedidos[2]);
        // Every entry is -1, PackageManager.PERMISSION_DENIED; FirstTime still opens and this
        // screen finishes.
        a.onRequestPermissionsResult(1, pedidos, new int[]{-1, -1, -1});
        assertEquals(FirstTime.class.getName(), siguiente(a).getComponent().getClassName());
        assertTrue(a.isFinishing());

        shadowOf(app).grantPermissions(pedidos);
        PermissionsActivity concedidos = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        // With everything granted, no request is made and FirstTime opens directly.
        assertEquals(null, shadowOf(concedidos).getLastRequestedPermission());
        assertEquals(FirstTime.class.getName(), siguiente(concedidos).getComponent().getClassName());
    }
}
