/*
 * Tests the NuevaEtiqueta screen under Robolectric. Each test logs in as admin, switches NFC on
 * and opens the screen from Principal's newTag menu item. It then drives the screen by choosing
 * operators in the picker dialog, delivering tag-discovered intents and pressing dialog buttons.
 * Results are read from the views, from the createTagNew calls recorded by SoapServiceStandIn, and
 * from the local store. The static helpers conNfc, etiqueta, mensaje and leer are package-visible
 * so NuevoOperarioTest can import them.
 */
package com.midavex.nfc;

import static com.midavex.nfc.NuevaIncidenciaTest.abrir;
import static com.midavex.nfc.NuevaIncidenciaTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.clases.Operario;

import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.SoapServiceStandIn;

/** A tag is created for the chosen operator; TareaTag's answers and the operator list. */
@RunWith(RobolectricTestRunner.class)
public class NuevaEtiquetaTest {
    /**
     * Kept so a test can point the session at another host partway through and provoke a
     * connection error.
     */
    private Sesion sesion;

    @Before
    public void preparar() throws Exception {
        sesion = Pruebas.conectado("admin", "admin123");
        // NFC is on by default; sinNfcElBotonLoDice removes the hardware after this has run.
        conNfc(true);
    }

    /** A device with NFC hardware, switched on or off. */
    static void conNfc(boolean encendido) {
        // The shadow's hardware flag and the FEATURE_NFC system feature are both set before the
        // default adapter is fetched and enabled or disabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(encendido);
    }

    /** The intent the system delivers when a tag with this hex id is held to the device. */
    static Intent etiqueta(String hex) {
        // The parsed bytes become the tag id, with no technologies, no extras and handle 0;
        // parseHex throws IllegalArgumentException on odd-length or non-hex text.
        Tag tag = Tag.createMockTag(HexFormat.of().parseHex(hex), new int[0], new Bundle[0], 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Returns the newest AlertDialog's message, or null if no AlertDialog has been shown yet; a
     * dialog with no message gives the string "null", because String.valueOf(Object) turns null
     * into that text.
     */
    static String mensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** A tag held to the screen; NfcProcessThread and TareaTag answer with this dialog. */
    static void leer(ActivityController<? extends Activity> c, String hex, String dialogo) throws Exception {
        // Delivers the intent to the running activity as a new intent, the way the system hands
        // over a scanned tag.
        c.newIntent(etiqueta(hex));
        // The answer comes back asynchronously, so the test waits until the newest dialog shows
        // exactly this message.
        Pruebas.esperar(() -> dialogo.equals(mensaje()));
    }

    private ActivityController<NuevaEtiqueta> abrirPantalla() {
        // The intent comes from Principal's menu, so the screen receives the same extras Principal
        // passes it.
        return Robolectric.buildActivity(NuevaEtiqueta.class, abrir(R.id.newTag, NuevaEtiqueta.class)).setup();
    }

    private static ListView elegir(NuevaEtiqueta a) {
        // Clicking spinnerLayout opens the picker as a dialog, so the list is looked up in the
        // newest dialog rather than in the activity.
        a.findViewById(R.id.spinnerLayout).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.listView);
    }

    @Test
    public void laEtiquetaSeCreaParaElOperarioElegidoYCierra() throws Exception {
        ActivityController<NuevaEtiqueta> c = abrirPantalla();
        NuevaEtiqueta a = c.get();
        assertEquals("Ana García López", Pruebas.texto(a.getWindow().getDecorView(), R.id.op_nombre));

        ListView lista = elegir(a);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.lec_manual_et)).setText("carla");
        Pruebas.esperar(() -> lista.getAdapter().getCount() == 1);
        // Choosing a row closes the picker and shows that operator's DNI on the screen.
        lista.performItemClick(null, 0, 0);
        assertFalse(dialogo.isShowing());
        assertEquals("34567890V", Pruebas.texto(a.getWindow().getDecorView(), R.id.op_dni));

        a.findViewById(R.id.btNewTag).performClick();
        // The button turns on foreground dispatch for this activity, so the tag intent that
        // follows reaches it.
        assertEquals(a, shadowOf(NfcAdapter.getDefaultAdapter(a)).getEnabledActivity());
        leer(c, "04D1D2D3D4D5D6", a.getString(R.string.etiqueta_creada_correctamente));
        // The first call carries the scanned id, the chosen operator's id 3 and sobreescribir
        // false.
        Map<String, String> r = SoapServiceStandIn.received("createTagNew").get(0);
        assertEquals("04D1D2D3D4D5D6", r.get("tagId"));
        assertEquals("3", r.get("operario"));
        assertEquals("false", r.get("sobreescribir"));
        // The tag is also stored locally: looking the operator up by this tag id through CAD gives
        // id 3.
        assertEquals(3, new CAD(a, "", "admin").getOperario("04D1D2D3D4D5D6", false).getId());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void lasRespuestasDeCreateTag() throws Exception {
        // Operator 9 exists only in the local store, with photo "-3", so the service has no record
        // of it.
        Operario sinServicio = new Operario(9L);
        sinServicio.setNombre("Zoe Sin Servicio");
        sinServicio.setDni("99999999R");
        sinServicio.setFoto("-3");
        new CAD(RuntimeEnvironment.getApplication(), "", "admin").guardaOperario(sinServicio);
        ActivityController<NuevaEtiqueta> c = abrirPantalla();
        NuevaEtiqueta a = c.get();

        // A tag of another database: asked, the overwrite makes a second call that takes it.
        leer(c, "04C3D4E5F60718", a.getString(R.string.etiqueta_utilizada, "Base Norte"));
        pulsar(AlertDialog.BUTTON_POSITIVE);
        Pruebas.esperar(() -> a.getString(R.string.etiqueta_creada_correctamente).equals(mensaje()));
        List<Map<String, String>> r = SoapServiceStandIn.received("createTagNew");
        assertEquals("false", r.get(0).get("sobreescribir"));
        assertEquals("true", r.get(1).get("sobreescribir"));
        // The overwrite is made for the operator shown when the screen opens, id 1.
        assertEquals("1", r.get(1).get("operario"));

        // An operator the service does not know.
        elegir(a).performItemClick(null, 3, 3);
        // Row 3 of the picker is operator 9, sent as the third call; the service's answer appears
        // as error_nohay_operarios.
        leer(c, "04E1E2E3E4E5E6", a.getString(R.string.error_nohay_operarios));
        assertEquals("9", SoapServiceStandIn.received("createTagNew").get(2).get("operario"));

        // No connection.
        sesion.setServer("nadie.invalid");
        leer(c, "04F1F2F3F4F5F6", a.getString(R.string.error_conexion));
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // Unlike a successful creation, accepting the connection error leaves the screen open.
        assertFalse(a.isFinishing());
    }

    @Test
    public void sinNfcElBotonLoDice() {
        // Overrides the hardware that preparar installed, so the button shows a toast instead of
        // enabling dispatch.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        NuevaEtiqueta a = abrirPantalla().get();
        a.findViewById(R.id.btNewTag).performClick();
        assertEquals(a.getString(R.string.no_nfc_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinOperariosElBotonSeDesactivaHastaRefrescar() throws Exception {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DBNFC", 0, null)) {
            // Empties the Operarios table before the screen opens, so it starts with no one to
            // choose.
            db.execSQL("DELETE FROM Operarios");
        }
        NuevaEtiqueta a = abrirPantalla().get();
        assertFalse(a.findViewById(R.id.btNewTag).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvNewTag).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.spinnerLayout).getVisibility());

        sesion.setServer("nadie.invalid");
        // Refresh asks the service for operators; idling the main looper lets the posted result
        // reach the screen before the checks.
        shadowOf(a).clickMenuItem(R.id.nueva_etiqueta_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.error_conexion), mensaje());
        assertFalse(a.findViewById(R.id.btNewTag).isEnabled());

        // With the usual host back, refresh fills the list, shows the picker, re-enables the
        // button and shows the first operator.
        sesion.setServer("soap-server.example");
        shadowOf(a).clickMenuItem(R.id.nueva_etiqueta_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.btNewTag).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.spinnerLayout).getVisibility());
        assertEquals("Ana García López", Pruebas.texto(a.getWindow().getDecorView(), R.id.op_nombre));
    }
}
