/*
 * Lets the user pick a client from those loaded through CAD, with type-to-filter search. Each pick
 * asks for confirmation first. On confirm, the client id is stored in the Sesion singleton and the
 * screen closes. When the screen was not opened from Principal, it first starts Principal and
 * passes on the crear, imei and user extras it received.
 */
package com.midavex.clases;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.nfc.Principal;
import com.midavex.nfc.R;

import java.util.ArrayList;

public class SeleccionCliente extends AppCompatActivity {

    private ClientesSpinnerAdapter adapter;
    /**
     * Received from the launching Intent (0 when absent) and only passed on to Principal.
     */
    private int crear;
    private boolean fromPrincipal;
    /**
     * Starts at -1 and is overwritten by each item click. The confirm button reads the latest
     * value, not the one from when its dialog opened.
     */
    private long idCliente;
    private String imei;
    private String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_cliente);
        Intent i = getIntent();
        this.imei = i.getStringExtra("imei");
        this.user = i.getStringExtra("user");
        this.crear = i.getIntExtra("crear", 0);
        this.fromPrincipal = i.getBooleanExtra("fromPrincipal", false);
        this.idCliente = -1;

        // CAD is built with the imei and user taken from the Intent, so both extras reach it even
        // when null.
        CAD cad = new CAD(this, this.imei, this.user);
        ArrayList<Cliente> clientes = cad.getClientes();

        ListView lv = this.findViewById(R.id.listView);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getItemAtPosition goes through the adapter, so the position maps to the filtered
                // row actually shown.
                Cliente cliente = (Cliente) adapterView.getItemAtPosition(i);
                idCliente = cliente.getId();
                String nombreCliente = cliente.getNombre();
                new AlertDialog.Builder(SeleccionCliente.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Confirmar actividad")
                        .setMessage("¿Estás seguro de que quieres seleccionar la actividad " + nombreCliente + "?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                Sesion sesion = Sesion.GetInstance(SeleccionCliente.this);
                                sesion.setClienteId(idCliente);
                                // From Principal, finishing is enough to return there. Otherwise
                                // Principal is started first, with the same three values
                                // forwarded.
                                if (!fromPrincipal) {
                                    Intent intent = new Intent(SeleccionCliente.this, Principal.class);
                                    intent.putExtra("crear", crear);
                                    intent.putExtra("imei", imei);
                                    intent.putExtra("user", user);
                                    startActivity(intent);
                                }
                                // The activity finishes on every confirm, whichever branch ran.
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });
        adapter = new ClientesSpinnerAdapter(getLayoutInflater(), clientes);
        lv.setAdapter(adapter);

        EditText busquedaET = findViewById(R.id.lec_manual_et);
        busquedaET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's filter runs on each change, and an empty text shows all clients
                // again.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
