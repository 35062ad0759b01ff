/*
 * Consent screen where accepting the privacy policy is required and advertising consent is
 * optional. Both choices are stored in Sesion when confirming. A user who has already accepted is
 * sent straight on to PermissionsActivity.
 */
package com.midavex.nfc;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.Sesion;

public class Privacidad extends AppCompatActivity {

    private CheckBox cbPrivacidad;
    private CheckBox cbPublicidad;
    private Button btConfirmar;
    private Sesion sesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacidad);

        cbPrivacidad = findViewById(R.id.cbPrivacidad);
        cbPublicidad = findViewById(R.id.cbPublicidad);
        btConfirmar = findViewById(R.id.btConfirmar);
        // Confirm is only enabled while the privacy box is checked. The advertising box does not
        // affect it; its choice is stored on confirming.
        btConfirmar.setEnabled(false);

        // The text is parsed as HTML, and LinkMovementMethod on the next line makes the embedded
        // link tappable.
        cbPrivacidad.setText(Html.fromHtml("Entiendo y acepto la <a href='https://docs.example/privacy-policy.pdf'>política de privacidad</a> y el tratamiento de mis datos personales con las finalidades mencionadas."));
        cbPrivacidad.setMovementMethod(LinkMovementMethod.getInstance());
        cbPrivacidad.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            if (cbPrivacidad.isChecked()) {
                btConfirmar.setEnabled(true);
            } else {
                btConfirmar.setEnabled(false);
            }
        });
        sesion = Sesion.GetInstance(this);
        // This check runs after the views are set up. An earlier acceptance forwards the user, and
        // finish() keeps back navigation from returning here.
        if (sesion.aceptadaPrivacidad()) {
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
        }
    }

    public void confirmar(View view) {
        // Acceptance and the advertising choice are persisted before navigating, so later launches
        // skip this screen.
        sesion.setAceptadaPrivacidad(true);
        sesion.setAceptadaPublicidad(cbPublicidad.isChecked());
        // finish() removes this screen from the back stack once consent is stored.
        startActivity(new Intent(this, PermissionsActivity.class));
        finish();
    }
}
