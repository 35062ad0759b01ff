/*
 * Drives the manual client choice end to end: a configured device logs in as the vigilante user,
 * the activity Login starts lists the clients, typed text filters the list, and a confirmed row
 * sets the session's client and opens Principal. A second pass starts the choice from Principal's
 * menu and checks that Principal shows the new client. The helpers read client names out of a
 * ListView and click a row, then accept its confirmation dialog.
 */
package com.midavex.clases;

import static com.midavex.Pruebas.siguiente;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.Pruebas;
import com.midavex.auxlib.Sesion;
import com.midavex.nfc.Login;
import com.midavex.nfc.Principal;
import com.midavex.nfc.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The manual-client user picks the client after Login, and again from Principal's menu. */
@RunWith(RobolectricTestRunner.class)
public class SeleccionClienteTest {

    @Test
    public void eligeClienteTrasLoginYDesdePrincipal() throws Exception {
        Sesion sesion = Pruebas.configurado();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editUser)).setText("vigilante");
        ((EditText) login.findViewById(R.id.editPassword)).setText("vigi123");
        login.doLogin(null);
        // Runs what the login left queued on the main looper, so the next started activity can be
        // read from it.
        shadowOf(Looper.getMainLooper()).idle();

        SeleccionCliente eleccion = Robolectric.buildActivity(SeleccionCliente.class, siguiente(login)).setup().get();
        ListView lista = eleccion.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Centro Comercial Sur", "Hospital Central"), nombres(lista));
        ((EditText) eleccion.findViewById(R.id.lec_manual_et)).setText("hosp");
        // The filtered list is polled rather than read at once, because it may update after
        // setText returns.
        Pruebas.esperar(() -> nombres(lista).equals(Arrays.asList("Hospital Central")));
        elegir(lista, 0, "Hospital Central");
        assertEquals(1, sesion.getClienteId());
        assertTrue(eleccion.isFinishing());

        // After the first choice the activity starts Principal, passing on the logged-in user.
        Intent abre = siguiente(eleccion);
        assertEquals(Principal.class.getName(), abre.getComponent().getClassName());
        assertEquals("vigilante", abre.getStringExtra("user"));
        ActivityController<Principal> principal = Robolectric.buildActivity(Principal.class, abre).setup();
        assertEquals("Hospital Central", Pruebas.texto(principal.get().findViewById(android.R.id.content), R.id.textActividad));

        // From Principal's menu the choice returns to it, which shows the new client.
        shadowOf(principal.get()).clickMenuItem(R.id.seleccionarActividad);
        eleccion = Robolectric.buildActivity(SeleccionCliente.class, siguiente(principal.get())).setup().get();
        elegir(eleccion.findViewById(R.id.listView), 0, "Centro Comercial Sur");
        assertEquals(2, sesion.getClienteId());
        assertTrue(eleccion.isFinishing());
        // Chosen from Principal, it only finishes and starts nothing, so the choice lands back on
        // the existing Principal.
        assertNull(siguiente(eleccion));
        principal.pause().resume();
        assertEquals("Centro Comercial Sur", Pruebas.texto(principal.get().findViewById(android.R.id.content), R.id.textActividad));
    }

    private static List<String> nombres(ListView lista) {
        List<String> l = new ArrayList<>();
        // The adapter's items are Cliente objects; the cast fails otherwise.
        for (int i = 0; i < lista.getCount(); i++) l.add(((Cliente) lista.getItemAtPosition(i)).getNombre());
        return l;
    }

    /** Clicks the row and confirms the client named in the question. */
    private static void elegir(ListView lista, int fila, String nombre) {
        // No row view is passed; the row index serves as both position and id.
        lista.performItemClick(null, fila, fila);
        AlertDialog confirmacion = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(confirmacion).getMessage()).contains(nombre));
        confirmacion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handling run before the caller checks the session.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
