/*
 * Follows a clock-in by PIN across two activities. Principal's PIN button starts Fichaje_Pin for a
 * result, and teclear presses Fichaje_Pin's on-screen keys by their text. The returned intent is
 * fed back to Principal through receiveResult. An unknown PIN keeps Fichaje_Pin open with an
 * alert. A known PIN finishes it with RESULT_OK and a pin extra, after which Principal asks for
 * the reading type, shows the operator card, stores the reading and sends it as manual with an
 * empty tag.
 */
package com.midavex.nfc;

import static com.midavex.nfc.EnPrincipal.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.midavex.Pruebas;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The PIN button, the pad of Fichaje_Pin, and the clock-in Principal makes of a known PIN. */
@RunWith(RobolectricTestRunner.class)
public class FichajePinTest {

    @Before
    public void preparar() throws Exception {
        Pruebas.configurado();
        EnPrincipal.dispositivo();
    }

    @Test
    public void pinDesconocidoAvisaYConocidoFichaAlOperario() throws Exception {
        Principal p = EnPrincipal.abrir("admin", "admin123").get();
        p.findViewById(R.id.btFicharPin).performClick();
        // Principal must start Fichaje_Pin for a result. The captured intent is used both to build
        // that activity and to return its result.
        ShadowActivity.IntentForResult pedido = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Fichaje_Pin.class.getName(), pedido.intent.getComponent().getClassName());
        Fichaje_Pin pin = Robolectric.buildActivity(Fichaje_Pin.class, pedido.intent).setup().get();

        teclear(pin, "9", "9", "9", "9", pin.getString(R.string.fichar));
        assertEquals("No existe ningún operario con el PIN 9999. Inténtelo de nuevo.",
                NuevaEtiquetaTest.mensaje());
        assertFalse(pin.isFinishing());

        String borrar = pin.getString(R.string.borrar);
        // Five presses of borrar clear whatever the failed attempt left behind, so only 2468 is
        // entered before fichar.
        teclear(pin, borrar, borrar, borrar, borrar, borrar, "2", "4", "6", "8", pin.getString(R.string.fichar));
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        Intent resultado = shadowOf(pin).getResultIntent();
        assertEquals("2468", resultado.getStringExtra("pin"));

        // Robolectric does not deliver the result by itself. receiveResult hands it to Principal
        // as the result of this request.
        shadowOf(p).receiveResult(pedido.intent, Activity.RESULT_OK, resultado);
        EnPrincipal.elegirTipo(2);
        Dialog tarjeta = EnPrincipal.dialogo(R.id.tvNombre);
        assertEquals("Bruno Martín Ruiz", texto(tarjeta, R.id.tvNombre));
        assertEquals("Seguridad", texto(tarjeta, R.id.tvDepartamento));
        assertEquals(0, EnPrincipal.lecturas(1).get(0).getEstado());
        EnPrincipal.enviada(0, "opCS", "2", "manual", "true", "tag", "", "status", "2");
    }

    /** Presses the buttons of the screen with these texts, in order. */
    private static void teclear(Activity a, String... teclas) {
        for (String tecla : teclas) {
            ArrayList<View> vistas = new ArrayList<>();
            a.getWindow().getDecorView().findViewsWithText(vistas, tecla, View.FIND_VIEWS_WITH_TEXT);
            // findViewsWithText matches substrings and ignores case, so the list is narrowed to
            // Buttons whose text equals the key exactly. Exactly one must remain, and the key's
            // text serves as the failure message.
            vistas.removeIf(v -> !(v instanceof Button) || !((Button) v).getText().toString().equals(tecla));
            assertEquals(tecla, 1, vistas.size());
            vistas.get(0).performClick();
        }
    }
}
