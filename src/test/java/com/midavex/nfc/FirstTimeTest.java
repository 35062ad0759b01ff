/*
 * Tests the first-run screen. escribir builds FirstTime, types a serial number and calls
 * creaConfig, and the tests then read the Sesion instance FirstTime saves into. A known serial
 * shows the Android id, stores the server and the serial, and finishes into Login. Once stored, a
 * later FirstTime forwards to Login with no input. An unknown serial only shows a toast, and the
 * stored serial stays none.
 */
package com.midavex.nfc;

import static com.midavex.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.midavex.Pruebas;
import com.midavex.auxlib.Sesion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The serial number finds the service's server. */
@RunWith(RobolectricTestRunner.class)
public class FirstTimeTest {
    private Sesion sesion;

    @Before
    public void preparar() throws Exception {
        sesion = Sesion.GetInstance(Pruebas.preparar());
    }

    private FirstTime escribir(String serie) {
        FirstTime a = Robolectric.buildActivity(FirstTime.class).setup().get();
        ((EditText) a.findViewById(R.id.editNserie)).setText(serie);
        a.creaConfig(null);
        return a;
    }

    @Test
    public void elNumeroDeSerieGuardaServidorYAbreLogin() throws Exception {
        FirstTime a = escribir("DEMO01");
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearAndroidID).getVisibility());
        assertEquals(Pruebas.ANDROID_ID, Pruebas.texto(a.getWindow().getDecorView(), R.id.textAndroidID));
        Pruebas.esperar(a::isFinishing);
        assertEquals(Login.class.getName(), siguiente(a).getComponent().getClassName());
        assertEquals("soap-server.example", sesion.getServer());
        // The serial is stored in lower case: DEMO01 as typed becomes demo01.
        assertEquals("demo01", sesion.getNserie());

        // This second FirstTime gets no input at all, so the serial stored by the first step alone
        // must send it on to Login.
        FirstTime luego = Robolectric.buildActivity(FirstTime.class).setup().get();
        Pruebas.esperar(luego::isFinishing);
        assertEquals(Login.class.getName(), siguiente(luego).getComponent().getClassName());
    }

    @Test
    public void unNumeroDesconocidoSoloAvisa() throws Exception {
        FirstTime a = escribir("nadie");
        // The check finishes asynchronously, so the test waits for any toast before reading its
        // text.
        Pruebas.esperar(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se ha podido verificar"));
        // No next activity is started for an unknown serial.
        assertNull(siguiente(a));
        assertEquals("none", sesion.getNserie());
    }
}
