/*
 * Tests Login through entrar, which builds the activity, fills in user and password, calls doLogin
 * and idles the main looper. Afterwards the tests check the session from Pruebas.configurado, the
 * local tables CAD reads, the next activity started, and the alert shown for each failure.
 * Failures are set up by changing the session or the device's Android id between attempts, so each
 * entrar sees the state left by the lines before it.
 */
package com.midavex.nfc;

import static com.midavex.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.clases.SeleccionCliente;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.SoapServiceStandIn;

/** Login syncs the local tables and opens the next screen; its errors are shown. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Sesion sesion;

    @Before
    public void preparar() throws Exception {
        sesion = Pruebas.configurado();
    }

    private Login entrar(String user, String password) {
        Login a = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) a.findViewById(R.id.editUser)).setText(user);
        ((EditText) a.findViewById(R.id.editPassword)).setText(password);
        a.doLogin(null);
        // Idling runs what the login posted back to the main thread before the caller reads views
        // or the next intent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void entrarSincronizaYAbrePrincipal() {
        Login a = entrar("admin", "admin123");
        assertEquals("demo01", ((TextView) a.findViewById(R.id.nserie_tv)).getText().toString());
        Intent i = siguiente(a);
        assertEquals(Principal.class.getName(), i.getComponent().getClassName());
        // crear is 1 for this user. Historico offers its delete submenu only when crear is 1.
        assertEquals(1, i.getIntExtra("crear", 0));
        assertEquals("admin", i.getStringExtra("user"));
        assertEquals(12, sesion.getDelegacion());
        assertEquals("PRO", sesion.getTLicencia());
        assertFalse(sesion.isClienteManual());
        CAD cad = new CAD(a, "", "admin");
        // The sync must have filled every local table CAD reads here, each with the number of rows
        // asserted.
        assertEquals(3, cad.getOperarios().size());
        assertEquals(2, cad.getAsigns().size());
        assertEquals(2, cad.getDeps().size());
        assertEquals(4, cad.getTiposABC().size());
        assertEquals(2, cad.getClientes().size());
        assertEquals(2, cad.getIncidenciasTipo(1).size());
        assertEquals("soap-server.example", cad.getServidorIp("127.0.0.1").getDominio());
    }

    @Test
    public void clienteManualAbreLaEleccionDeCliente() {
        Login a = entrar("vigilante", "vigi123");
        // A user with a manual client goes to SeleccionCliente instead of Principal, and the
        // session records the manual client.
        assertEquals(SeleccionCliente.class.getName(), siguiente(a).getComponent().getClassName());
        assertTrue(sesion.isClienteManual());
    }

    @Test
    public void losErroresSeMuestran() {
        Login a = entrar("admin", "mala");
        assertEquals(a.getString(R.string.error_usuario), NuevaEtiquetaTest.mensaje());
        // A wrong password leaves the Android id row hidden.
        assertEquals(View.GONE, a.findViewById(R.id.linearAndroidID).getVisibility());

        // Changing both the device's Android id and the session's leads to error_imei, and the
        // screen then shows the new id.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "otro");
        sesion.setAndroidID("otro");
        a = entrar("admin", "admin123");
        assertEquals(a.getString(R.string.error_imei), NuevaEtiquetaTest.mensaje());
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearAndroidID).getVisibility());
        assertEquals("otro", Pruebas.texto(a.getWindow().getDecorView(), R.id.textAndroidID));

        // A different serial gives error_bd.
        sesion.setNserie("otra");
        a = entrar("admin", "admin123");
        assertEquals(a.getString(R.string.error_bd), NuevaEtiquetaTest.mensaje());

        sesion.setNserie("demo01");
        // A server the login cannot reach gives error_conexion.
        sesion.setServer("nadie.invalid");
        a = entrar("admin", "admin123");
        assertEquals(a.getString(R.string.error_conexion), NuevaEtiquetaTest.mensaje());
    }

    /** A device whose IMEI the phone gives: login sends it, so a device the service knows by it gets in. */
    @Test
    public void conImeiLegibleSeEnviaElImei() {
        // The permission and the device id let the phone report an IMEI. The Android id is changed
        // as in losErroresSeMuestran, yet this login must succeed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "otro");
        sesion.setAndroidID("otro");
        Login a = entrar("admin", "admin123");
        // The first doLoginAndroidID request must carry that IMEI in its imei field.
        assertEquals("356938035643809", SoapServiceStandIn.received("doLoginAndroidID").get(0).get("imei"));
        assertEquals(Principal.class.getName(), siguiente(a).getComponent().getClassName());
    }

    @Test
    public void menuAcercaDeYSalirConConfirmacion() {
        Login a = Robolectric.buildActivity(Login.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.acercaDe);
        MaterialDialog acerca = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.acerca_de), acerca.getTitleView().getText().toString());
        assertTrue(acerca.getContentView().getText().toString().contains("3.1 (34)"));

        // Back does not finish Login at once. It shows a confirmation, and that dialog's action
        // button finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accionBT).performClick();
        assertTrue(a.isFinishing());
    }
}
