/*
 * Opens the settings screen the way a user would, from the config item of Principal's menu, then
 * flips six check boxes by clicking their list rows. The values returned by Principal's static
 * getters and by the Sesion are checked before and after, so each click must reach the stored
 * preferences they read.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import com.midavex.Pruebas;
import com.midavex.auxlib.Sesion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen, opened from Principal's menu, writes what Principal and Sesion read. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void marcarUnaCasillaCambiaLoQueLeeLaApp() throws Exception {
        Sesion sesion = Pruebas.configurado();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Principal.class)
                .putExtra("imei", "").putExtra("user", "admin").putExtra("crear", 1);
        Principal principal = Robolectric.buildActivity(Principal.class, i).setup().get();
        shadowOf(principal).clickMenuItem(R.id.config);
        Config config = Robolectric.buildActivity(Config.class, Pruebas.siguiente(principal)).setup().get();

        // Starting values: images off, names shown, status asked, temperature not asked.
        assertFalse(Principal.getDescargaImagenes());
        assertTrue(Principal.getMostrarNombres());
        assertTrue(sesion.getPedirStatus());
        assertFalse(sesion.getPedirTemp());
        ListView lista = config.getListView();
        // For each key the click must invert the box; the key names the failing box in the
        // assertion message.
        for (String clave : new String[] {"fotos", "sonidos", "nombres", "status", "observaciones", "temp"}) {
            CheckBoxPreference p = (CheckBoxPreference) config.findPreference(clave);
            boolean antes = p.isChecked();
            // The preference's order is used as its row position in the list.
            shadowOf(lista).performItemClick(p.getOrder());
            assertEquals(clave, !antes, p.isChecked());
        }
        assertTrue(Principal.getDescargaImagenes());
        assertTrue(Principal.getSonidos());
        assertFalse(Principal.getMostrarNombres());
        assertFalse(sesion.getPedirStatus());
        assertTrue(sesion.getPedirObservaciones());
        assertTrue(sesion.getPedirTemp());
    }
}
