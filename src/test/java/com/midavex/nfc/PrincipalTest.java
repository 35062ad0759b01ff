/*
 * Tests the Principal screen under Robolectric, opened through EnPrincipal after Pruebas has
 * prepared and configured the app. One test checks what opening does: the Tracker service starts
 * with the user, the warnings appear in order, a copy of the database is written and the logo is
 * downloaded. The others build the options menu for two users and check its visibility flags, and
 * drive About, the Back confirmation and Exit.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.Pruebas;
import com.midavex.clases.Tracker;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** What the main screen does when it opens, its menu by the user's flags, About, Exit and Back. */
@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {
    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Pruebas.preparar();
        Pruebas.configurado();
    }

    @Test
    public void arrancaServicioLogoCopiaYAvisos() throws Exception {
        // The emulated device has no NFC; GPS and automatic time are switched off.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is switched off before opening, so the gps_off warning is raised during startup.
        Principal p = EnPrincipal.abrir("admin", "admin123").get();

        // The first service started is Tracker, given the user name as an extra.
        Intent tracker = shadowOf(app).getNextStartedService();
        assertEquals(Tracker.class.getName(), tracker.getComponent().getClassName());
        assertEquals("admin", tracker.getStringExtra("user"));

        // EnPrincipal.avisos returns the warnings in the order they were raised: NFC, automatic
        // time, GPS.
        assertEquals(Arrays.asList(p.getString(R.string.no_nfc_error), p.getString(R.string.autodate_off), p.getString(R.string.gps_off)),
                EnPrincipal.avisos());

        File[] copias = p.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles((dir, n) -> n.startsWith("DBNFC_"));
        assertEquals(1, copias.length);
        // Exactly one DBNFC_ copy exists in Downloads, with the same byte length as the live
        // database.
        assertEquals(p.getDatabasePath("DBNFC").length(), copias[0].length());

        // The stand-in serves https://soap-server.example/data/demo01/12/logo.jpg, a 160x80 JPEG.
        File logo = new File(p.getExternalFilesDir(null), "vigilant_nfc/logo.jpg");
        // The download runs in the background; the test waits until the file has content before
        // decoding it.
        EnPrincipal.esperarConReloj(() -> logo.length() > 0);
        Bitmap guardado = BitmapFactory.decodeFile(logo.getPath());
        assertEquals(160, guardado.getWidth());
        assertEquals(80, guardado.getHeight());
    }

    @Test
    public void menuSegunCrearYClienteManual() throws Exception {
        Menu admin = menu(EnPrincipal.abrir("admin", "admin123").get());
        for (int id : new int[] {R.id.gestionTags, R.id.newTag, R.id.nuevoOperario, R.id.leerCodigo, R.id.config, R.id.fichajeManual})
            assertTrue(admin.findItem(id).isVisible());
        // admin sees every management item but not seleccionarActividad.
        assertFalse(admin.findItem(R.id.seleccionarActividad).isVisible());

        Menu vigilante = menu(EnPrincipal.abrir("vigilante", "vigi123").get());
        for (int id : new int[] {R.id.gestionTags, R.id.nuevoOperario, R.id.leerCodigo, R.id.config})
            assertFalse(vigilante.findItem(id).isVisible());
        assertTrue(vigilante.findItem(R.id.seleccionarActividad).isVisible());
        assertTrue(vigilante.findItem(R.id.fichajeManual).isVisible());
    }

    @Test
    public void acercaDeSalirYAtrasConConfirmacion() throws Exception {
        Principal p = EnPrincipal.abrir("admin", "admin123").get();
        shadowOf(p).clickMenuItem(R.id.acercaDe);
        MaterialDialog acerca = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.acerca_de), acerca.getTitleView().getText().toString());
        // The About text includes the version string "3.1 (34)".
        assertTrue(acerca.getContentView().getText().toString().contains("3.1 (34)"));

        p.onBackPressed();
        // Back asks first; cancelling keeps the screen open, and accepting the second time
        // finishes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancelarBT).performClick();
        assertFalse(p.isFinishing());
        p.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accionBT).performClick();
        assertTrue(p.isFinishing());

        // A fresh instance from the same intent shows that the salir menu item finishes without
        // asking.
        Principal otra = Robolectric.buildActivity(Principal.class, p.getIntent()).setup().get();
        shadowOf(otra).clickMenuItem(R.id.salir);
        assertTrue(otra.isFinishing());
    }

    private static Menu menu(Principal p) {
        // A standalone MenuBuilder lets onCreateOptionsMenu fill a menu without an action bar, so
        // item visibility can be read directly.
        MenuBuilder menu = new MenuBuilder(p);
        p.onCreateOptionsMenu(menu);
        return menu;
    }
}
