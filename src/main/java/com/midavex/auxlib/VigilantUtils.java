/*
 * Builds an "about" dialog and a one-line device description from build and device constants,
 * which are read once when the class is initialized.
 */
package com.midavex.auxlib;

import android.content.Context;
import android.os.Build;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.midavex.nfc.BuildConfig;
import com.midavex.nfc.R;

public class VigilantUtils {

    static boolean IS_DEBUG;
    private static final String TAG = "VigilantUtils";
    static String VERSION = BuildConfig.VERSION_NAME;
    static int CODE = BuildConfig.VERSION_CODE;
    static String MANUFACTURER = Build.MANUFACTURER;
    static String MODEL = Build.MODEL;
    static int SDK_VERSION = Build.VERSION.SDK_INT;
    static String PHONE_VERSION = Build.VERSION.RELEASE;

    public static void aboutDialog(Context context) {

        // The dialog has only a positive button, and its callback just dismisses the dialog;
        // mensajeAcercaDe builds the body text.
        new MaterialDialog.Builder(context)
                .title(R.string.acerca_de)
                .content(mensajeAcercaDe(context))
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static String mensajeAcercaDe(Context context) {
        StringBuilder texto = new StringBuilder();
        String nl = "\n";
        texto.append(context.getString(R.string.app_name)).append(nl);
        texto.append(context.getString(R.string.version)).append(": ");
        // With a version name of 1.2 and a version code of 12, this line reads ": 1.2 (12)" after
        // the localized version label and ends with a newline.
        texto.append(VERSION).append(" (").append(CODE).append(")").append(nl);

        return texto.toString();
    }


    public static String PhoneDetails() {
        // For example, manufacturer X, model Y, SDK 30 and release 11 give "X Y, SDK: 30 OS: 11".
        return MANUFACTURER + " " + MODEL + ", SDK: " + SDK_VERSION + " OS: " + PHONE_VERSION;
    }
}
