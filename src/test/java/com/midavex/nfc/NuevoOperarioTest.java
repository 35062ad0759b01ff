/*
 * Tests the NuevoOperario screen under Robolectric. Each test logs in as admin with NFC on and
 * opens the screen from Principal's nuevoOperario item. guardar fills the form and saves it: local
 * validation runs first, then the photo question, then the createOP call. After that come the
 * saved message and the offer of a tag, which uses the tag helpers of NuevaEtiquetaTest. Results
 * are checked on the createOP and createTagNew calls recorded by SoapServiceStandIn and in the
 * local store.
 */
package com.midavex.nfc;

import static com.midavex.nfc.NuevaEtiquetaTest.leer;
import static com.midavex.nfc.NuevaEtiquetaTest.mensaje;
import static com.midavex.nfc.NuevaIncidenciaTest.abrir;
import static com.midavex.nfc.NuevaIncidenciaTest.fotografiar;
import static com.midavex.nfc.NuevaIncidenciaTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.SoapServiceStandIn;

/** A new operator is checked, stored, created on the service and given a tag. */
@RunWith(RobolectricTestRunner.class)
public class NuevoOperarioTest {
    private Sesion sesion;
    /**
     * Built once per test in preparar and reused for every screen that test opens.
     */
    private Intent abre;

    @Before
    public void preparar() throws Exception {
        sesion = Pruebas.conectado("admin", "admin123");
        NuevaEtiquetaTest.conNfc(true);
        abre = abrir(R.id.nuevoOperario, NuevoOperario.class);
    }

    /** Fills name, DNI, e-mail (null: left empty) and department, then Save. */
    private static void guardar(NuevoOperario a, String nombre, String dni, String email) {
        ((EditText) a.findViewById(R.id.new_nombre)).setText(nombre);
        ((EditText) a.findViewById(R.id.new_dni)).setText(dni);
        ((EditText) a.findViewById(R.id.new_email)).setText(email);
        ((EditText) a.findViewById(R.id.new_tel)).setText("600999000");
        ((Spinner) a.findViewById(R.id.new_dep)).setSelection(2);
        // Telephone "600999000" and department index 2 are fixed, and are sent as tel "600999000"
        // and dep "2".
        a.findViewById(R.id.new_guardarBT).performClick();
    }

    private static Map<String, String> ultimoCreateOP() {
        // Last createOP call recorded; with none recorded, get(-1) throws
        // IndexOutOfBoundsException.
        return SoapServiceStandIn.received("createOP").get(SoapServiceStandIn.received("createOP").size() - 1);
    }

    @Test
    public void elOperarioConFotoSeCreaYSeLeAsignaEtiqueta() throws Exception {
        ActivityController<NuevoOperario> c = Robolectric.buildActivity(NuevoOperario.class, abre).setup();
        NuevoOperario a = c.get();
        guardar(a, "Elena Ruiz Pardo", "56789012B", "elena@example.com");
        // A valid form asks about a photo before anything is stored or sent.
        assertEquals(a.getString(R.string.foto_operario_question), mensaje());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        fotografiar(a);

        Map<String, String> op = ultimoCreateOP();
        assertEquals("Elena Ruiz Pardo", op.get("nom"));
        assertEquals("56789012B", op.get("dni"));
        assertEquals("2", op.get("dep"));
        assertEquals("elena@example.com", op.get("email"));
        assertEquals("600999000", op.get("tel"));
        byte[] foto = Base64.decode(op.get("foto"), Base64.DEFAULT);
        // The photo sent is scaled like the incident photos: 100 × 0.7 = 70 pixels wide.
        assertEquals(70, BitmapFactory.decodeByteArray(foto, 0, foto.length).getWidth());
        assertEquals(a.getString(R.string.operario_guardado), mensaje());
        // The service's id (5: id 4 belongs to another database) replaces the local one.
        assertEquals(5, new CAD(a, "", "admin").getOperario("56789012B", true).getId());

        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.tag_operario_question), mensaje());
        // Yes to a tag enables foreground dispatch, so the tag read next is taken by this screen.
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a, shadowOf(NfcAdapter.getDefaultAdapter(a)).getEnabledActivity());
        leer(c, "04A9A8A7A6A5A4", a.getString(R.string.etiqueta_creada_correctamente));
        // The tag is created for the id the service returned, 5, not for the id first stored
        // locally.
        assertEquals("5", SoapServiceStandIn.received("createTagNew").get(0).get("operario"));
    }

    @Test
    public void losCamposSeCompruebanAntesDeLaFoto() {
        NuevoOperario a = Robolectric.buildActivity(NuevoOperario.class, abre).setup().get();
        // Checks run in order: empty name, empty DNI, malformed e-mail ("elena@"), then a DNI
        // already stored locally (12345678Z); each stops with a toast.
        guardar(a, "", "56789012B", "");
        assertEquals(a.getString(R.string.campo_nombre), ShadowToast.getTextOfLatestToast());
        guardar(a, "Elena", "", "");
        assertEquals(a.getString(R.string.campo_dni), ShadowToast.getTextOfLatestToast());
        guardar(a, "Elena", "56789012B", "elena@");
        assertEquals(a.getString(R.string.campo_email), ShadowToast.getTextOfLatestToast());
        guardar(a, "Ana", "12345678Z", "");
        assertEquals(a.getString(R.string.dni_existe), ShadowToast.getTextOfLatestToast());
        // None of the failed checks reaches the photo question.
        assertNotEquals(a.getString(R.string.foto_operario_question), mensaje());

        guardar(a, "Elena", "56789012B", "");
        assertEquals(a.getString(R.string.foto_operario_question), mensaje());
        // The service is not called until the photo question has been answered.
        assertTrue(SoapServiceStandIn.received("createOP").isEmpty());
    }

    @Test
    public void sinFotoYLosErroresDelServicioEnUnEquipoSinNfc() throws Exception {
        // Carla is on the service but no longer in the local store.
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DBNFC", 0, null)) {
            // Carla is removed locally so the local DNI check passes and the service's rejection
            // can be seen.
            db.execSQL("DELETE FROM Operarios WHERE dni = '34567890V'");
        }
        ShadowNfcAdapter.setNfcHardwareExists(false);
        NuevoOperario a = Robolectric.buildActivity(NuevoOperario.class, abre).setup().get();
        guardar(a, "Carla Sánchez Gil", "34567890V", "");
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        // Without a photo, "-3" is sent in place of image data.
        assertEquals("-3", ultimoCreateOP().get("foto"));
        assertEquals(a.getString(R.string.error_existeoperario), mensaje());
        // Not created: no tag is offered.
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.error_existeoperario), mensaje());

        // Created, but the device has no NFC to read a tag with: it says so.
        guardar(a, "Fermín Gil Soto", "67890123C", "");
        // No photo, accept the saved message, then Yes to a tag: with no NFC hardware the last
        // step shows a toast.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        pulsar(AlertDialog.BUTTON_POSITIVE);
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.no_nfc_error), ShadowToast.getTextOfLatestToast());

        sesion.setServer("nadie.invalid");
        guardar(a, "Elena Ruiz Pardo", "56789012B", "");
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(a.getString(R.string.error_conexion), mensaje());
        // Only Carla and Fermín reached the service; the unresolvable host keeps the third call
        // from being recorded.
        assertEquals(2, SoapServiceStandIn.received("createOP").size());
    }
}
