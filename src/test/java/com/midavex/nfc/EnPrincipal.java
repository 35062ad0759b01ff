package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.clases.Lectura;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.SoapServiceStandIn;

/** What the tests of the main screen share: Principal opened as Login opens it, tags read, its dialogs. */
final class EnPrincipal {
    private EnPrincipal() {
    }

    /** A device with NFC on and automatic time, and the default preferences given as key, value, key, value... */
    static void dispositivo(Object... ajustes) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        for (int i = 0; i < ajustes.length; i += 2)
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean((String) ajustes[i], (Boolean) ajustes[i + 1]).commit();
    }

    /** Logs in on Login and opens Principal with the extras Login passes on (through SeleccionCliente for a manual client). */
    static ActivityController<Principal> abrir(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.editUser)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.doLogin(null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = Pruebas.siguiente(login).setComponent(new ComponentName(login, Principal.class));
        return Robolectric.buildActivity(Principal.class, i).setup();
    }

    /** The tag as the foreground dispatch delivers it. */
    static void leerTag(ActivityController<Principal> principal, String hex) {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", from(byte[].class, id),
                from(int[].class, new int[0]), from(Bundle[].class, new Bundle[0]), from(long.class, 0L));
        principal.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id));
    }

    /** The latest dialog once it is shown and holds the view (dialogs are posted from the NFC thread). */
    static Dialog dialogo(int vista) throws InterruptedException {
        Pruebas.esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(vista) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The messages of the alerts shown so far, progress dialogs left out. */
    static List<String> avisos() {
        List<String> avisos = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) avisos.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        return avisos;
    }

    /** Picks a row of the reading type list: 0 no status, then the TiposABC in id order. */
    static void elegirTipo(int fila) throws InterruptedException {
        ListView lista = dialogo(R.id.listView).findViewById(R.id.listView);
        lista.performItemClick(null, fila, fila);
    }

    /** The text of a view of a dialog. */
    static String texto(Dialog d, int id) {
        return Pruebas.texto(d.getWindow().getDecorView(), id);
    }

    /** The readings of the last day stored locally, once there are n (the reading task stores them off the main thread). */
    static List<Lectura> lecturas(int n) throws InterruptedException {
        CAD cad = new CAD(RuntimeEnvironment.getApplication(), "", "admin");
        Pruebas.esperar(() -> cad.getLecturasHistorico(null, false, true).size() >= n);
        return cad.getLecturasHistorico(null, false, true);
    }

    /** Checks fields of the i-th readTagV3 the stand-in received, given as name, value, name, value... */
    static void enviada(int i, String... campos) {
        Map<String, String> lectura = SoapServiceStandIn.received("readTagV3").get(i);
        for (int k = 0; k < campos.length; k += 2) assertEquals(campos[k], campos[k + 1], lectura.get(campos[k]));
    }

    /** Like Pruebas.esperar, but the clock moves on (Picasso batches its deliveries) and the garbage collector runs, as on a device. */
    static void esperarConReloj(BooleanSupplier condicion) throws InterruptedException {
        Pruebas.esperar(() -> {
            System.gc();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condicion.getAsBoolean();
        });
    }
}
