/*
 * Drives a manual clock-in through Principal's menu. The EnPrincipal helpers set up a device with
 * status prompting off and log in as admin. abrirManual opens the DNI dialog, and aceptar types a
 * reference and presses the dialog's action button. An unknown DNI leaves an alert and keeps the
 * dialog open. A known DNI asks for confirmation: the negative button closes the dialog without
 * any reading, and the positive one shows the operator card, stores one reading and sends one
 * readTagV3 marked manual.
 */
package com.midavex.nfc;

import static com.midavex.nfc.EnPrincipal.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.midavex.Pruebas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.SoapServiceStandIn;

/** A manual clock-in from the menu, by DNI, after a confirmation. */
@RunWith(RobolectricTestRunner.class)
public class FichajeManualTest {
    private Principal p;

    @Before
    public void preparar() throws Exception {
        Pruebas.configurado();
        // Without status prompting the confirmed reading goes straight to the card.
        EnPrincipal.dispositivo("status", false);
        p = EnPrincipal.abrir("admin", "admin123").get();
    }

    @Test
    public void dniDesconocidoAvisaYConocidoSeConfirmaYFicha() throws Exception {
        Dialog manual = abrirManual();
        aceptar(manual, "00000000T");
        assertEquals("No existe ningún operario con el código 00000000T",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The dialog stays open, so the next reference can be typed into this same dialog.
        assertTrue(manual.isShowing());

        // Declining the confirmation closes the dialog and clocks nobody in.
        aceptar(manual, "34567890v");
        AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirmar fichaje", shadowOf(confirmacion).getTitle());
        confirmacion.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets work posted by the click run before the dialog's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manual.isShowing());

        // A new dialog is opened here because declining the confirmation closed the first one.
        aceptar(abrirManual(), "34567890v");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog tarjeta = EnPrincipal.dialogo(R.id.tvNombre);
        assertEquals("Carla Sánchez Gil", texto(tarjeta, R.id.tvNombre));
        assertEquals(p.getString(R.string.sin_departamento), texto(tarjeta, R.id.tvDepartamento));
        assertEquals(0, EnPrincipal.lecturas(1).get(0).getEstado());
        assertEquals(1, SoapServiceStandIn.received("readTagV3").size());
        // The reading that is sent carries the operator found by DNI and manual true. Its tag is
        // empty because no tag was read.
        EnPrincipal.enviada(0, "opCS", "3", "manual", "true", "tag", "");
    }

    private Dialog abrirManual() {
        shadowOf(p).clickMenuItem(R.id.fichajeManual);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the reference field and presses the action button. The caller then reads the outcome
     * from the latest alert dialog.
     */
    private static void aceptar(Dialog manual, String referencia) {
        ((EditText) manual.findViewById(R.id.lec_manual_et)).setText(referencia);
        manual.findViewById(R.id.dialog_accionBT).performClick();
    }
}
