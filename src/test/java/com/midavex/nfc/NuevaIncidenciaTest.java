/*
 * Tests the NuevaIncidencia screen under Robolectric. Each test opens the screen from Principal's
 * newIncident menu item and fills in a type and a text. It then presses send and answers the photo
 * questions, writing a JPEG wherever the camera intent asked and delivering the camera's result.
 * Checks are made on the sendIncidentNew calls recorded by SoapServiceStandIn and on the rows of
 * Incidencias_Producidas in the DBNFC database. abrir, fotografiar and pulsar are static and
 * package-visible because the tag and operator tests reuse them.
 */
package com.midavex.nfc;

import static com.midavex.nfc.NuevaEtiquetaTest.mensaje;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Spinner;

import com.midavex.Pruebas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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

import standin.SoapServiceStandIn;

/** An incident is stored, sent with its photos and the screen closes. */
@RunWith(RobolectricTestRunner.class)
public class NuevaIncidenciaTest {

    @Before
    public void preparar() throws Exception {
        Pruebas.conectado("admin", "admin123");
    }

    /** Principal opened as Login opens it, one of its menu items chosen: the intent that opens the screen. */
    static Intent abrir(int item, Class<?> clase) {
        // Extras imei, user and crear=1 mirror what Login sends, so Principal builds the menu that
        // holds the item to click.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Principal.class)
                .putExtra("imei", Pruebas.ANDROID_ID).putExtra("user", "admin").putExtra("crear", 1);
        Principal principal = Robolectric.buildActivity(Principal.class, i).setup().get();
        shadowOf(principal).clickMenuItem(item);
        // Pruebas.siguiente gives the intent Principal started; checking its class makes the test
        // fail at once if the item opens another screen.
        Intent abre = Pruebas.siguiente(principal);
        assertEquals(clase.getName(), abre.getComponent().getClassName());
        return abre;
    }

    /** The camera the screen started writes a small JPEG where it was told to and answers OK. */
    static void fotografiar(Activity a) throws Exception {
        // Takes the pending startActivityForResult request; if the screen started none, the null
        // result makes this line throw NullPointerException.
        Intent camara = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A FileProvider Uri names a file of the app's Pictures folder (res/xml/file_paths.xml).
        File f = "file".equals(salida.getScheme()) ? new File(salida.getPath())
                : new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), salida.getLastPathSegment());
        // A 100x100 bitmap is written as a quality-90 JPEG, and try-with-resources closes the
        // stream before the result is delivered, so the screen reads a complete file.
        try (OutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        // The data intent is null, so the screen has to take the photo from the output Uri it
        // chose.
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, null);
        // Runs what the result posted, such as the next question dialog, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancelarCamara(Activity a) {
        // Answers the pending camera request with RESULT_CANCELED and no file written.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    static void pulsar(int boton) {
        // getButton returns null if the dialog has no such button, so pressing a missing button
        // fails here with NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Type Seguridad (types sort by name, "No especificado" among them), its incident, a text, Send. */
    private static NuevaIncidencia notificar(Intent abre, String texto) {
        NuevaIncidencia a = Robolectric.buildActivity(NuevaIncidencia.class, abre).setup().get();
        ((Spinner) a.findViewById(R.id.spinnerTipoIncidencia)).setSelection(2);
        // Lets the work posted by the selection run before the text is entered.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.editTextIncidencia)).setText(texto);
        // Calls the send handler directly with no view; valid input leads first to the question
        // whether to add a photo.
        a.notificarIncidencia(null);
        assertEquals(a.getString(R.string.foto_question), mensaje());
        return a;
    }

    private static int filas(String donde) {
        try (SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("DBNFC", 0, null);
             Cursor c = db.rawQuery("SELECT count(*) FROM Incidencias_Producidas WHERE " + donde, null)) {
            // count(*) always returns exactly one row, so moving to the first row is enough.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static List<Map<String, String>> enviadas() {
        return SoapServiceStandIn.received("sendIncidentNew");
    }

    /** Width of the photo sent: the camera's 100 px scaled by 0.7. */
    private static int anchoFoto(Map<String, String> enviada) {
        // The photo travels as Base64 text; the decoded JPEG's width shows the scaling, 100 × 0.7
        // = 70. A call without a photo would make decode fail, so tests check that case with
        // assertNull instead.
        byte[] foto = Base64.decode(enviada.get("foto"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(foto, 0, foto.length).getWidth();
    }

    @Test
    public void laIncidenciaConFotoSeGuardaSeEnviaYCierra() throws Exception {
        Location aqui = new Location("gps");
        aqui.setLatitude(40.4168);
        aqui.setLongitude(-3.7038);
        // Principal keeps the last position statically; the incident sends it as the strings
        // "40.4168" and "-3.7038".
        Principal.actualizaPosicion(aqui);
        NuevaIncidencia a = notificar(abrir(R.id.newIncident, NuevaIncidencia.class), "Alguien en el muelle");
        pulsar(AlertDialog.BUTTON_POSITIVE);
        fotografiar(a);
        // After the first photo the screen asks for another, showing 1 of a maximum of 4.
        assertEquals(a.getString(R.string.otraFoto_question, 1, 4), mensaje());
        // No to another photo stores and sends the incident straight away.
        pulsar(AlertDialog.BUTTON_NEGATIVE);

        assertTrue(a.isFinishing());
        assertEquals(1, enviadas().size());
        Map<String, String> e = enviadas().get(0);
        assertEquals("Alguien en el muelle", e.get("descripcion"));
        assertEquals("3", e.get("id"));
        assertEquals("admin", e.get("user"));
        assertEquals("40.4168", e.get("latitud"));
        assertEquals("-3.7038", e.get("longitud"));
        assertEquals(70, anchoFoto(e));
        // The stored row ends with estado 1 once the send has succeeded, and none is left at 0.
        assertEquals(1, filas("estado = 1"));
        assertEquals(0, filas("estado = 0"));
    }

    @Test
    public void cuatroFotosComoMaximo() throws Exception {
        NuevaIncidencia a = notificar(abrir(R.id.newIncident, NuevaIncidencia.class), "Cuatro fotos");
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // Three photos, each followed by the question n of 4 and Yes; the fourth photo, taken
        // below, reaches the limit and sends without asking again.
        for (int n = 1; n < 4; n++) {
            fotografiar(a);
            assertEquals(a.getString(R.string.otraFoto_question, n, 4), mensaje());
            pulsar(AlertDialog.BUTTON_POSITIVE);
        }
        fotografiar(a);
        assertTrue(a.isFinishing());
        assertEquals(1, enviadas().size());
        assertEquals(70, anchoFoto(enviadas().get(0)));
        assertEquals(1, filas("estado = 1"));
    }

    @Test
    public void lasFotosSiguenSiLaPantallaSeRecreaConLaCamaraAbierta() throws Exception {
        // The controller is kept so the activity can be recreated while the camera request is
        // pending.
        ActivityController<NuevaIncidencia> c = Robolectric.buildActivity(NuevaIncidencia.class,
                abrir(R.id.newIncident, NuevaIncidencia.class)).setup();
        // Sending works without choosing a type or writing a text.
        c.get().notificarIncidencia(null);
        pulsar(AlertDialog.BUTTON_POSITIVE);
        fotografiar(c.get());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        // Destroys and rebuilds the activity; the next photo goes to the new instance from
        // c.get(), and the count of 2 proves the first photo was kept across the rebuild.
        c.recreate();
        fotografiar(c.get());
        assertEquals(c.get().getString(R.string.otraFoto_question, 2, 4), mensaje());
    }

    @Test
    public void sinFotoOCancelandoLaCamara() throws Exception {
        // One opening intent serves all three screens below.
        Intent abre = abrir(R.id.newIncident, NuevaIncidencia.class);
        // No photo: stored and sent at once.
        NuevaIncidencia a = notificar(abre, "Sin foto");
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // With no photo the call carries no foto value at all.
        assertNull(enviadas().get(0).get("foto"));

        // The second shot cancelled: asked, Yes sends the first photo.
        a = notificar(abre, "Una de dos");
        pulsar(AlertDialog.BUTTON_POSITIVE);
        fotografiar(a);
        pulsar(AlertDialog.BUTTON_POSITIVE);
        cancelarCamara(a);
        // Cancelling after one photo asks whether to send what was already taken.
        assertEquals(a.getString(R.string.foto_cancelada), mensaje());
        pulsar(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // The second recorded call carries the single photo taken, scaled to 70.
        assertEquals(70, anchoFoto(enviadas().get(1)));

        // Cancelled, then No: the screen closes, nothing stored or sent.
        a = notificar(abre, "Nada");
        pulsar(AlertDialog.BUTTON_POSITIVE);
        cancelarCamara(a);
        // No after cancelling the only shot closes the screen without storing or sending.
        pulsar(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        // The condition "1" counts every row: two incidents, the third never stored.
        assertEquals(2, filas("1"));
        assertEquals(2, enviadas().size());
    }
}
