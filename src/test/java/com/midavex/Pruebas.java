package com.midavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.SoapServiceStandIn;

/**
 * What the tests share: the stand-in service restored to its seed, a device the seed knows, and
 * the app's static state of an earlier test forgotten.
 */
public final class Pruebas {
    public static final String SERIE = "demo01", ANDROID_ID = "a1b2c3d4e5f60789";

    public static Application preparar() throws Exception {
        SoapServiceStandIn.start();
        SoapServiceStandIn.reset();
        estatico(Sesion.class, "mSesion", null);
        estatico(com.midavex.nfc.Principal.class, "lastLocation", null);
        // FileProvider keeps the folders of the test that used it first; each test has its own.
        estatico(FileProvider.class, "sCache", new HashMap<>());
        // AsyncTasks run their background part at once, on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As Android 7 and later do for an app that targets them: a file:// URI handed to another app throws.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        return app;
    }

    /** The device set up for the seed's serial, as FirstTime leaves it. */
    public static Sesion configurado() throws Exception {
        Sesion sesion = Sesion.GetInstance(preparar());
        sesion.setAndroidID(ANDROID_ID);
        sesion.setNserie(SERIE);
        sesion.setServer("soap-server.example");
        return sesion;
    }

    /** Logged in as Login does it, local tables synced. */
    public static Sesion conectado(String user, String password) throws Exception {
        Sesion sesion = configurado();
        String r = new WebService(RuntimeEnvironment.getApplication()).doLogin(user, password, ANDROID_ID, false);
        if (!r.startsWith("0,")) throw new AssertionError(r);
        return sesion;
    }

    public static void estatico(Class<?> clase, String campo, Object valor) throws Exception {
        Field f = clase.getDeclaredField(campo);
        f.setAccessible(true);
        f.set(null, valor);
    }

    /** Runs the main looper until the condition holds: background threads may still be working. */
    public static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("no llegó a tiempo");
            Thread.sleep(20);
        }
    }

    public static Intent siguiente(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    public static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }
}
