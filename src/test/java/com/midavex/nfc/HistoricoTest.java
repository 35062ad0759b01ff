/*
 * Tests Historico with readings written straight into the local database through CAD, and with
 * Historico opened the way Principal's menu opens it. lectura dates a reading a given number of
 * milliseconds back and stores it with an operator and a state. abrir passes the crear extra
 * through Principal. filas reads the name each list row shows, and confirmar presses the action
 * button of the latest dialog. The tests cover which readings are listed, filtering, sending
 * pending readings, picking a day, reuse of adapter rows, and deletion, including its refusal
 * while readings are pending.
 */
package com.midavex.nfc;

import static com.midavex.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.clases.Lectura;
import com.midavex.clases.LecturasListViewAdapter;
import com.midavex.clases.Operario;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SoapServiceStandIn;

/** The history of readings, opened from Principal's menu. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DIA = 24 * 3600 * 1000L;
    private CAD cad;

    @Before
    public void preparar() throws Exception {
        Pruebas.conectado("admin", "admin123");
        cad = new CAD(RuntimeEnvironment.getApplication(), "", "admin");
    }

    /** A reading of the logged-in user made hace ms ago, stored as the clock-in stores it. */
    static long lectura(CAD cad, long operario, String tag, long hace, int estado) {
        // A single Date is formatted twice, first in the default zone for the local time and then
        // in GMT, so both timestamps of the reading describe the same instant.
        Date d = new Date(System.currentTimeMillis() - hace);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String local = f.format(d);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        Lectura l = new Lectura(tag, local, f.format(d), 40.4, -3.7, "admin", 0, true, true);
        l.setOperario(new Operario(operario));
        l.setEstado(estado);
        // The delete test later passes this returned value to cambiarEstado to mark the pending
        // reading as sent.
        return cad.guardaLectura(l);
    }

    private Historico abrir(int crear) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Principal.class)
                .putExtra("imei", "").putExtra("user", "admin").putExtra("crear", crear);
        Principal principal = Robolectric.buildActivity(Principal.class, i).setup().get();
        shadowOf(principal).clickMenuItem(R.id.historico);
        Intent h = Pruebas.siguiente(principal);
        assertEquals(crear, h.getIntExtra("crear", -1));
        return Robolectric.buildActivity(Historico.class, h).setup().get();
    }

    /** What each row of the list shows as its name; empty when the list is hidden. */
    private static List<String> filas(Historico h) {
        List<String> l = new ArrayList<>();
        ListView lv = h.findViewById(R.id.historicoLV);
        // A hidden list counts as empty, so a day with no readings compares equal to List.of().
        if (lv.getVisibility() != View.VISIBLE) return l;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            l.add(Pruebas.texto(lv.getAdapter().getView(i, null, lv), R.id.hist_nombre));
        return l;
    }

    private static void confirmar() {
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_accionBT).performClick();
        // Idles the main looper so work posted by the confirmation has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void muestraUltimas24hOUnDiaFiltraYEnviaPendientes() throws Exception {
        // Ana's reading is one second old and sent. Bruno's is current and pending (state -1).
        // Bruno's other reading is three days old, outside the last 24 hours.
        lectura(cad, 1, "04A1B2C3D4E5F6", 1000, 0);
        lectura(cad, 2, "04B2C3D4E5F607", 0, -1);
        lectura(cad, 2, "04B2C3D4E5F607", 3 * DIA, 0);
        Historico h = abrir(1);
        // The pending reading's row shows "Envío pendiente" in place of a name and comes first as
        // the newer reading. The three-day-old reading is left out.
        assertEquals(List.of("Envío pendiente", "Ana García López"), filas(h));

        // Search shows the field; typed text keeps the rows whose operator name contains it.
        shadowOf(h).clickMenuItem(R.id.historico_buscar);
        EditText busqueda = h.findViewById(R.id.historicoET);
        assertEquals(View.VISIBLE, busqueda.getVisibility());
        busqueda.setText("ana");
        // The filter is applied after the text changes, so the test waits. Lower-case "ana" keeps
        // "Ana García López", so the match ignores case.
        esperar(() -> filas(h).equals(List.of("Ana García López")));

        // Send pending, on a background thread as on a device, while the screen reloads its list:
        // readTagV3 for the pending reading only; the list comes back with it sent.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(h).clickMenuItem(R.id.historico_enviarpendientes);
        confirmar();
        // The reloaded list shows both rows, with Bruno's name now in place of the pending label.
        esperar(() -> filas(h).equals(List.of("Bruno Martín Ruiz", "Ana García López")));
        List<Map<String, String>> enviadas = SoapServiceStandIn.received("readTagV3");
        assertEquals(1, enviadas.size());
        assertEquals("04B2C3D4E5F607", enviadas.get(0).get("tag"));
        assertEquals("admin", enviadas.get(0).get("usuario"));
        assertEquals(0, cad.numLecturasPendientes());

        // A picked day shows that day's readings only.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() - 3 * DIA);
        h.findViewById(R.id.fechaBT).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to three days back, the day of the older Bruno reading.
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button shows the picked date as yyyy-MM-dd, the form %tF produces.
        assertEquals(String.format("%tF", c), ((TextView) h.findViewById(R.id.fechaBT)).getText().toString());
        assertEquals(List.of("Bruno Martín Ruiz"), filas(h));
    }

    /** An adapter made empty counts no rows; a recycled row keeps nothing of the reading it showed before. */
    @Test
    public void lasFilasNoArrastranLaLecturaAnterior() {
        Historico h = abrir(1);
        // An adapter built without a list must count zero rows.
        assertEquals(0, new LecturasListViewAdapter(h, h.getLayoutInflater()).getCount());

        Lectura ana = new Lectura(), sinOperario = new Lectura();
        ana.setOperario(new Operario("Ana García López", ""));
        ana.setFechaLocal("2026-01-01 10:00:00");
        sinOperario.setFechaLocal("2026-01-01 11:00:00");
        LecturasListViewAdapter adapter = new LecturasListViewAdapter(h, h.getLayoutInflater(),
                new ArrayList<>(List.of(ana, sinOperario)), false);
        ListView lv = h.findViewById(R.id.historicoLV);
        // Row 0's view is passed back in as convertView for row 1, so Ana's name and department
        // must not carry over to the row that has no operator.
        View fila = adapter.getView(1, adapter.getView(0, null, lv), lv);
        assertEquals("", Pruebas.texto(fila, R.id.hist_nombre));
        assertEquals(View.GONE, fila.findViewById(R.id.hist_dep).getVisibility());
    }

    @Test
    public void borrarSeNiegaConPendientesYBorraDiaOTodo() throws Exception {
        lectura(cad, 1, "04A1B2C3D4E5F6", 0, 0);
        // The pending reading's value is kept so it can be marked sent later.
        long pendiente = lectura(cad, 2, "04B2C3D4E5F607", 0, -1);
        lectura(cad, 2, "04B2C3D4E5F607", 3 * DIA, 0);
        Historico h = abrir(1);

        shadowOf(h).clickMenuItem(R.id.historico_borrar_todo);
        Dialog d = ShadowDialog.getLatestDialog();
        // While a reading is pending, the delete dialog shows the error text and hides its action
        // button.
        assertEquals(h.getString(R.string.error_lecturaspendientes), Pruebas.texto(d.getWindow().getDecorView(), R.id.dialog_cuerpo));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.dialog_accionBT).getVisibility());
        confirmar(); // even a click on the hidden button deletes nothing
        // All three readings are still stored.
        assertEquals(3, cad.count("lecturas"));

        // Setting the pending reading's state to 0 lets the deletion go ahead.
        cad.cambiarEstado(0, pendiente);
        shadowOf(h).clickMenuItem(R.id.historico_borrar_dia);
        confirmar();
        // Deleting the day removes today's two readings and keeps the three-day-old one, so the
        // list is empty and historicoTV is shown.
        assertEquals(1, cad.count("lecturas"));
        assertEquals(List.of(), filas(h));
        assertEquals(View.VISIBLE, h.findViewById(R.id.historicoTV).getVisibility());

        shadowOf(h).clickMenuItem(R.id.historico_borrar_todo);
        confirmar();
        assertEquals(0, cad.count("lecturas"));

        // Without crear=1 the delete submenu is not offered.
        Historico sinCrear = abrir(0);
        // The options menu of each activity is inflated into its own MenuBuilder, so the
        // visibility of the delete submenu can be compared for crear 0 and crear 1.
        MenuBuilder menu = new MenuBuilder(sinCrear);
        sinCrear.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.historico_borrar).isVisible());
        menu = new MenuBuilder(h);
        h.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.historico_borrar).isVisible());
    }
}
