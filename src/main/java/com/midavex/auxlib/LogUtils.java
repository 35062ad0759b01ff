package com.midavex.auxlib;

import android.util.Log;

/**
 * Escribe los mensajes de la aplicación en el log de Android.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
