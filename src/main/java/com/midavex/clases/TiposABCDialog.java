/*
 * Shows TipoABC entries in a title-less dialog with a fixed heading and a list; a tap on a row
 * goes straight to the caller's click listener, and the dialog does not close itself on a tap.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.midavex.nfc.R;

import java.util.ArrayList;

public class TiposABCDialog extends Dialog {
    private final Activity activity;
    private final ArrayList<TipoABC> tiposABC;
    private TiposABCAdapter adapter;
    private final AdapterView.OnItemClickListener listener;

    public TiposABCDialog(Activity activity, TiposABCAdapter adapter, ArrayList<TipoABC> tiposABC,
                          AdapterView.OnItemClickListener listener) {
        super(activity);
        this.tiposABC = tiposABC;
        this.adapter = adapter;
        this.activity = activity;
        this.listener = listener;

        inicializarViews();
    }

    private void inicializarViews() {
        // Must run before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        TextView tituloDialog = (TextView) findViewById(R.id.tituloDialog);
        tituloDialog.setText(R.string.elegirTipoLectura);
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(listener);
        // The adapter passed to the constructor is replaced here by a new one over tiposABC.
        adapter = new TiposABCAdapter(activity, activity.getLayoutInflater(), tiposABC);
        listView.setAdapter(adapter);
    }
}
