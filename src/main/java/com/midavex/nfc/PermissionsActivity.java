package com.midavex.nfc;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Pide los permisos que la aplicación necesita y aún no tiene, y después abre FirstTime sea cual
 * sea la respuesta.
 */
public class PermissionsActivity extends AppCompatActivity {

    // Localización para el Tracker, estado del teléfono para el IMEI y cámara para las fotos.
    private static final String[] PERMISOS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> pendientes = new ArrayList<>();
        for (String permiso : PERMISOS) {
            if (ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED)
                pendientes.add(permiso);
        }
        if (pendientes.isEmpty())
            continuar();
        else
            ActivityCompat.requestPermissions(this, pendientes.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        continuar();
    }

    private void continuar() {
        startActivity(new Intent(this, FirstTime.class));
        finish();
    }
}
