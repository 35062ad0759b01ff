/*
 * Shows a title-less dialog that lists operarios and lets the user narrow them by typing. The
 * caller's click listener is attached straight to the list, so picks go to the caller and the
 * dialog does not close itself. Every text change is passed to the adapter's filter, which sorts
 * and searches by name or ID number.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.midavex.nfc.R;

import java.util.ArrayList;

public class OperarioSpinnerDialog extends Dialog {

    private ArrayList<Operario> operarios;
    private OperariosSpinnerAdapter adapter;
    private ListView lv;
    private Activity activity;
    private EditText busquedaET;

    public OperarioSpinnerDialog(Activity activity, ArrayList<Operario> operarios, AdapterView.OnItemClickListener itemClick) {
        super(activity);
        this.operarios = operarios;
        this.activity = activity;
        // The views are built inside the constructor, so the dialog is ready to show as soon as it
        // is created.
        inicializarViews(itemClick);
    }

    private void inicializarViews(AdapterView.OnItemClickListener itemClick) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_elegirop);

        lv = findViewById(R.id.listView);
        lv.setOnItemClickListener(itemClick);
        // The adapter sorts the given list in place, so the caller's list is reordered too.
        adapter = new OperariosSpinnerAdapter(this.activity, this.activity.getLayoutInflater(), operarios);
        lv.setAdapter(adapter);

        busquedaET = findViewById(R.id.lec_manual_et);
        busquedaET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a filter pass, and positions given to the click listener
                // refer to the filtered rows.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }




}
