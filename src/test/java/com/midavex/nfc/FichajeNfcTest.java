/*
 * Reads NFC tags on Principal through EnPrincipal and checks what the settings given to
 * EnPrincipal.dispositivo make it show and send. A tag id arrives as a new intent. Any
 * temperature, reading-type or observations dialogs are then answered in order. After that the
 * operator card appears, a reading is stored locally and SoapServiceStandIn records a readTagV3.
 * Dialogs are awaited through EnPrincipal.dialogo because the reading is handled off the main
 * thread and its dialogs are posted back.
 */
package com.midavex.nfc;

import static com.midavex.nfc.EnPrincipal.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.Pruebas;
import com.midavex.clases.Lectura;
import com.midavex.clases.TipoABC;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SoapServiceStandIn;

/** A tag read on the main screen clocks its operator in; the prompts and cards the settings choose. */
@RunWith(RobolectricTestRunner.class)
public class FichajeNfcTest {
    /**
     * Tag ids are written in hex, two digits per byte, as EnPrincipal.leerTag parses them. The
     * card shows each tag's operator by name.
     */
    private static final String ANA = "04A1B2C3D4E5F6", BRUNO = "04B2C3D4E5F607";

    @Before
    public void preparar() throws Exception {
        Pruebas.configurado();
    }

    @Test
    public void tagConocidaEligeTipoMuestraOperarioYEnvia() throws Exception {
        EnPrincipal.dispositivo("sonidos", true);
        ActivityController<Principal> c = EnPrincipal.abrir("admin", "admin123");
        Principal p = c.get();
        assertTrue(EnPrincipal.avisos().isEmpty());
        // Once Principal is set up, the NFC adapter's foreground dispatch must point at it.
        assertEquals(p, shadowOf(NfcAdapter.getDefaultAdapter(p)).getEnabledActivity());

        EnPrincipal.leerTag(c, ANA);
        ListView tipos = EnPrincipal.dialogo(R.id.listView).findViewById(R.id.listView);
        // Row 0 is the no-status entry, as EnPrincipal.elegirTipo describes, so row 1 holds the
        // type with id 1.
        assertEquals(4, tipos.getCount());
        assertEquals("1 - Entrada", ((TipoABC) tipos.getItemAtPosition(1)).getIdNombre());
        EnPrincipal.elegirTipo(1);

        Dialog tarjeta = EnPrincipal.dialogo(R.id.tvNombre);
        assertEquals("Ana García López", texto(tarjeta, R.id.tvNombre));
        assertEquals("Limpieza", texto(tarjeta, R.id.tvDepartamento));
        // With these settings the photo view stays INVISIBLE and keeps its space. For an
        // unassigned tag it is GONE instead.
        assertEquals(View.INVISIBLE, tarjeta.findViewById(R.id.ivFoto).getVisibility());
        assertTrue(shadowOf(p.soundPool).wasResourcePlayed(R.raw.correcto));

        List<Lectura> lecturas = EnPrincipal.lecturas(1);
        assertEquals(0, lecturas.get(0).getEstado());
        // The card's time and the stored local time must be the same string.
        assertEquals(texto(tarjeta, R.id.tvHora), lecturas.get(0).getHoraLocalSplit());
        // status 1 matches row 1, picked above. The other fields are the values a reading carries
        // here with no client chosen and no note.
        EnPrincipal.enviada(0, "tag", ANA, "opCS", "1", "status", "1", "manual", "false", "clienteApp", "-1", "observaciones", "");

        // The same tag again within the minute: only a toast. Another tag goes on.
        EnPrincipal.leerTag(c, ANA);
        // The repeated read is rejected off the main thread, so the test waits for the toast text.
        Pruebas.esperar(() -> "Espere 1 minuto antes de volver a leer la misma tag".equals(ShadowToast.getTextOfLatestToast()));
        EnPrincipal.leerTag(c, BRUNO);
        // Row 0 means no status, and the check below expects it to be sent as status 0.
        EnPrincipal.elegirTipo(0);
        assertEquals("Bruno Martín Ruiz", texto(EnPrincipal.dialogo(R.id.tvNombre), R.id.tvNombre));
        // Waits for the second stored reading before counting the requests.
        EnPrincipal.lecturas(2);
        assertEquals(2, SoapServiceStandIn.received("readTagV3").size());
        EnPrincipal.enviada(1, "tag", BRUNO, "status", "0");
    }

    @Test
    public void tagNoAsignadaAvisaYSeGuardaConElCodigoDelServicio() throws Exception {
        // Without status prompting the reading goes straight on; the other database's tag is not ours.
        EnPrincipal.dispositivo("status", false, "sonidos", true);
        ActivityController<Principal> c = EnPrincipal.abrir("admin", "admin123");
        // No operator owns this id, so the card shows the tag_noasignada text and the error sound
        // plays.
        EnPrincipal.leerTag(c, "04C3D4E5F60718");

        Dialog tarjeta = EnPrincipal.dialogo(R.id.tvNombre);
        assertEquals(c.get().getString(R.string.tag_noasignada), texto(tarjeta, R.id.tvNombre));
        assertEquals(View.GONE, tarjeta.findViewById(R.id.ivFoto).getVisibility());
        assertTrue(shadowOf(c.get().soundPool).wasResourcePlayed(R.raw.error));
        // An unassigned tag is stored with state -2 and sent with opCS -1.
        assertEquals(-2, EnPrincipal.lecturas(1).get(0).getEstado());
        EnPrincipal.enviada(0, "tag", "04C3D4E5F60718", "opCS", "-1");
    }

    @Test
    public void temperaturaObservacionesDniYFotoSegunAjustes() throws Exception {
        // The temperature and observations prompts are on. Names are off, so the card shows the
        // DNI. Photos are on.
        EnPrincipal.dispositivo("temp", true, "observaciones", true, "nombres", false, "fotos", true);
        ActivityController<Principal> c = EnPrincipal.abrir("admin", "admin123");
        EnPrincipal.leerTag(c, ANA);

        Dialog temperatura = EnPrincipal.dialogo(R.id.temp);
        // The temperature dialog starts at 36,5, written with a decimal comma.
        assertEquals("36,5", texto(temperatura, R.id.temp));
        temperatura.findViewById(R.id.btSubir).performClick();
        // The text is read back after one press of btSubir. The expected text uses String.format
        // with the default locale, so it matches whichever decimal separator that locale uses.
        String grados = texto(temperatura, R.id.temp);
        assertEquals(String.format("%.1f", 36.6f), grados);
        temperatura.findViewById(R.id.dialog_accionBT).performClick();

        // The type list follows the temperature dialog, and the observations MaterialDialog comes
        // after the type is picked.
        EnPrincipal.elegirTipo(2);
        MaterialDialog observaciones = (MaterialDialog) ShadowDialog.getLatestDialog();
        observaciones.getInputEditText().setText("llega tarde");
        observaciones.getActionButton(DialogAction.POSITIVE).performClick();

        Dialog tarjeta = EnPrincipal.dialogo(R.id.tvNombre);
        assertEquals("12345678Z", texto(tarjeta, R.id.tvNombre));
        assertTrue(((ImageView) tarjeta.findViewById(R.id.ivFoto)).getDrawable() instanceof BitmapDrawable);
        EnPrincipal.lecturas(1);
        // The temperature text and the typed note are joined with " - " into a single
        // observaciones field.
        EnPrincipal.enviada(0, "observaciones", grados + " - llega tarde", "status", "2", "foto", "true");
    }
}
