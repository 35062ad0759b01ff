package com.midavex.nfc;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Ajustes de la aplicación, guardados en las preferencias por defecto que leen Principal y Sesion.
 */
public class Config extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
