/*
 * Builds a PIN pad in code: a large centred text field above a three-column grid of buttons. Every
 * key sends its clicks to the same onClick, which appends a digit or removes the last character,
 * and getInputText returns what has been typed.
 */
package com.midavex.nfc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Teclado numérico del fichaje por PIN: teclas 0 a 9 y borrar, sobre un campo con lo tecleado.
 */
public class KeyboardView extends LinearLayout implements View.OnClickListener {

    private final TextView input;
    private final Button borrar;

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        input = new TextView(context);
        input.setTextSize(32);
        input.setGravity(Gravity.CENTER);
        addView(input);

        GridLayout teclas = new GridLayout(context);
        teclas.setColumnCount(3);
        borrar = new Button(context);
        borrar.setText(R.string.borrar);
        // The grid fills row by row, so 1 to 9 make three rows and the last row is delete, then 0.
        for (String digito : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9"})
            teclas.addView(tecla(digito));
        teclas.addView(borrar);
        teclas.addView(tecla("0"));
        borrar.setOnClickListener(this);
        addView(teclas);
    }

    private Button tecla(String digito) {
        Button b = new Button(getContext());
        b.setText(digito);
        b.setOnClickListener(this);
        return b;
    }

    @Override
    public void onClick(View v) {
        CharSequence texto = input.getText();
        // Any clicked view other than delete is a digit button whose label is the digit; delete on
        // an empty field does nothing, and on "12" it leaves "1".
        if (v != borrar)
            input.append(((Button) v).getText());
        else if (texto.length() > 0)
            input.setText(texto.subSequence(0, texto.length() - 1));
    }

    public String getInputText() {
        return input.getText().toString();
    }
}
