/*
 * Tests LeerCodigo, opened through NuevaIncidenciaTest's menu helper. NFC availability is set
 * through NuevaEtiquetaTest.conNfc, and tags are built by NuevaEtiquetaTest.etiqueta. With NFC on,
 * LeerCodigo must hold foreground dispatch and show the hex id of a delivered tag. With no NFC
 * hardware, or with NFC off, it must show an alert of its own. When NFC is off, the alert's
 * positive button opens the NFC settings screen.
 */
package com.midavex.nfc;

import static com.midavex.nfc.NuevaEtiquetaTest.conNfc;
import static com.midavex.nfc.NuevaEtiquetaTest.etiqueta;
import static com.midavex.nfc.NuevaIncidenciaTest.abrir;
import static com.midavex.nfc.NuevaIncidenciaTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.midavex.Pruebas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** A tag's hex id is shown; NFC missing or off is told. */
@RunWith(RobolectricTestRunner.class)
public class LeerCodigoTest {

    @Before
    public void preparar() throws Exception {
        Pruebas.conectado("admin", "admin123");
    }

    /** LeerCodigo opened from Principal's menu; its own dialog (not one Principal showed). */
    private static LeerCodigo abrirConDialogo(int mensaje) {
        Intent abre = abrir(R.id.leerCodigo, LeerCodigo.class);
        // The latest alert is noted before LeerCodigo is built, so the check below shows the
        // message came from LeerCodigo's own dialog.
        AlertDialog dePrincipal = ShadowAlertDialog.getLatestAlertDialog();
        LeerCodigo a = Robolectric.buildActivity(LeerCodigo.class, abre).setup().get();
        assertNotSame(dePrincipal, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(a.getString(mensaje), NuevaEtiquetaTest.mensaje());
        return a;
    }

    @Test
    public void muestraElIdDeLaEtiqueta() throws Exception {
        conNfc(true);
        ActivityController<LeerCodigo> c = Robolectric.buildActivity(LeerCodigo.class, abrir(R.id.leerCodigo, LeerCodigo.class)).setup();
        LeerCodigo a = c.get();
        assertEquals(a, shadowOf(NfcAdapter.getDefaultAdapter(a)).getEnabledActivity());
        c.newIntent(etiqueta("04A1B2C3D4E5F6"));
        // The id appears only once the tag has been processed, so the test waits for the text.
        Pruebas.esperar(() -> "04A1B2C3D4E5F6".equals(Pruebas.texto(a.getWindow().getDecorView(), R.id.tag_leatag)));
    }

    @Test
    public void sinNfcOConElNfcApagado() {
        // With no NFC hardware the no_nfc_error message is expected.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        abrirConDialogo(R.string.no_nfc_error);

        // Here the hardware is present but switched off, which should lead to please_enable_nfc.
        conNfc(false);
        LeerCodigo a = abrirConDialogo(R.string.please_enable_nfc);
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NFC_SETTINGS, Pruebas.siguiente(a).getAction());
    }
}
