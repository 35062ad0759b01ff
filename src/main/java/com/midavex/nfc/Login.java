/*
 * Sign-in screen that picks a device identifier, sends the typed credentials to the web service
 * and opens the next screen. onCreate reads the identifier from the stored session, asks the
 * telephony service for it, or falls back to the Android ID. doLogin starts TareaLogin, which
 * calls the service off the UI thread and parses a comma-separated reply whose first field is a
 * status code. On status 0 the later fields go into the session and decide whether
 * SeleccionCliente or Principal opens. Any other code shows an error alert. Back opens a
 * DialogoGen whose buttons come back to onClick.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VigilantUtils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogoGen;
import com.midavex.clases.SeleccionCliente;

public class Login extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in TareaLogin.onPreExecute and dismissed in its onPostExecute.
     */
    protected ProgressDialog dialogoWait;
    private Sesion sesion;
    /**
     * Kept in a field so onClick can dismiss the exit dialog opened by onBackPressed.
     */
    private DialogoGen dg;
    /**
     * Used by TareaLogin on its background thread; onCreate replaces it after storing a newly read
     * IMEI.
     */
    private WebService ws;
    private static final String TAG = "Login";
    /**
     * Passed to CAD and to the next activity; it holds the Android ID when no IMEI could be read.
     */
    private String imei;
    /**
     * The user name from the latest doLogin, read again in onPostExecute for CAD and the intent
     * extras.
     */
    private String user;

    /**
     * Filled by ButterKnife.bind in init through Login_ViewBinding.
     */
    @BindView(R.id.nserie_tv) TextView nserieTV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        LogUtils.d(TAG,"Login: "+VigilantUtils.PhoneDetails());

        // Must run first, because the checks below read sesion and init is where it is assigned.
        init();

        // An empty stored IMEI means none has been saved yet, so the device is asked for one.
        if(sesion.getImei().equals("")){
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Any exception is swallowed and leaves imei null, so the finally block takes the
                // Android ID path.
                imei = telephonyManager.getDeviceId();
            } catch (Exception e) {
                // Without access to the device id the Android ID is used below
            }finally {
                if(imei!=null){
                    sesion.setImei(imei);
                    // init built ws before the IMEI was stored; built again, it sends the IMEI.
                    ws = new WebService(this);
                }else{
                    // The fallback is not written to the session, so each launch tries the device
                    // id again until one is stored.
                    imei = sesion.getAndroidID();
                }
            }
        }else{
            imei = sesion.getImei();
        }
    }

    private void init(){
        sesion = Sesion.GetInstance(this);
        // Binding must come before setText, otherwise nserieTV would still be null.
        ButterKnife.bind(this);
        ws = new WebService(this);
        nserieTV.setText(sesion.getNserie());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       switch(item.getItemId()) {
            case R.id.acercaDe:
                VigilantUtils.aboutDialog(this);
                return true;
            case R.id.salir:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the two DialogoGen buttons: the action button closes the screen and cancel only
        // closes the dialog. Any other view returns early and leaves dg open.
        switch (v.getId()) {
            case R.id.dialog_accionBT:
                finish();
                break;
            case R.id.dialog_cancelarBT:
                break;
            default:
                return;
        }
        // Reached only for the two dialog buttons.
        dg.dismiss();
    }

    /**
     * Back asks for confirmation instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        String titulo = getResources().getString(R.string.salir_question);
        String mensaje = getResources().getString(R.string.salir_confirmar);
        String accionPositiva = getResources().getString(R.string.salir);
        dg = new DialogoGen(titulo, mensaje, accionPositiva, this, this);
        dg.show();
    }

    /**
     * Reveals the panel with the Android ID; onPostExecute calls it for status -4 when no IMEI is
     * stored.
     */
    public void mostrarMensajeAndroidId() {
        TextView textAndroidID = (TextView) this.findViewById(R.id.textAndroidID);
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearAndroidID);

        textAndroidID.setText(sesion.getAndroidID());

        linearLayout.setVisibility(LinearLayout.VISIBLE);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The third login parameter is the Android ID from the session, even when imei holds a real
     * IMEI.
     */
    public void doLogin(View v) {
        EditText user = (EditText) findViewById(R.id.editUser);
        EditText password = (EditText) findViewById(R.id.editPassword);
        String u = user.getText().toString();
        String p = password.getText().toString();
        this.user = u;
        // Reads the "fotos" preference, which is false when it has never been set.
        boolean seCargaFotos = getDescargaImagenes();
        TareaLogin login  = new TareaLogin(seCargaFotos);
        try {
            login.execute(u, p, sesion.getAndroidID());
        } catch (Exception e) {
            // Exceptions from starting the task are only logged, so no alert appears.
            LogUtils.e("LOGIN","Error " + e.getMessage());
        }
    }

    private boolean getDescargaImagenes() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("fotos", false);
    }

    /**
     * Runs the login request in the background and turns the reply into session state and
     * navigation on the UI thread.
     */
    class TareaLogin extends AsyncTask<String, Void, String> {
        private boolean descargaImagenes;

        public TareaLogin(Boolean descargaImagenes) {
            this.descargaImagenes = descargaImagenes;
        }

        @Override
        protected String doInBackground(String... parametros) {
            // Arguments arrive in the order given to execute: user, password, Android ID.
            return ws.doLogin(parametros[0], parametros[1], parametros[2], descargaImagenes);
        }

        @Override
        protected void onPostExecute(String ret) {
            // Example: the reply "0,5,x,12,B,3,1" gives status 0, delegation 12, licence type "B"
            // and 3 assignments, so CAD recovers data. Because the last field is 1,
            // SeleccionCliente opens with crear 5.
            String[] r = ret.split(",");
            int iRet = Integer.parseInt(r[0]);
            // The wait dialog closes before any navigation or alert.
            dialogoWait.dismiss();
            String error;
            if(iRet == 0) {
                int deleg = Integer.parseInt(r[3]);
                String tipoLic = r[4];
                sesion.setDelegacion(deleg);
                sesion.setTLicencia(tipoLic);
                int existenAsignaciones = Integer.parseInt(r[5]);
                int clienteManual = Integer.parseInt(r[6]);
                // Only the value 1 turns manual client mode on; any other number turns it off.
                sesion.setClienteManual((clienteManual == 1));

                if(existenAsignaciones>0) {
                    new CAD(Login.this,imei,user).recuperaDatos();
                }
                // Reads back the flag just set from field 6.
                if(sesion.isClienteManual()) {
                    Intent intent = new Intent(Login.this,SeleccionCliente.class);
                    intent.putExtra("crear",Integer.parseInt(r[1]));
                    intent.putExtra("imei",imei);
                    intent.putExtra("user",user);
                    intent.putExtra("fromPrincipal",false);
                    startActivity(intent);
                    // Both success branches return, so the alert below is reached only from the
                    // error switch, the only place error is assigned.
                    return;
                }
                else {
                    Intent intent = new Intent(Login.this,Principal.class);
                    intent.putExtra("crear",Integer.parseInt(r[1]));
                    intent.putExtra("imei",imei);
                    intent.putExtra("user",user);
                    startActivity(intent);
                    return;
                }
            }
            else {
                switch (iRet) {
                    case -1:
                        error = getString(R.string.error_conexion);
                        break;
                    case -2:
                        error = getString(R.string.error_usuario);
                        break;
                    case -3:
                        error = getString(R.string.error_bd);
                        break;
                    case -4:
                        error = getString(R.string.error_imei);
                        // With no stored IMEI, the Android ID that was sent is shown beside the
                        // error.
                        if(sesion.getImei().equals("")) {
                            mostrarMensajeAndroidId();
                        }
                        break;
                    // Codes outside -1 to -4 show a generic error text.
                    default:
                        error = getString(R.string.error_desconocido);
                        break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
            builder.setMessage(error)
                    .setTitle(R.string.error)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK only closes the alert; the user stays on this screen to try
                            // again.
                            dialog.cancel();
                        }
                    });
            builder.show();
        }

        @Override
        protected void onPreExecute() {
            // Shown before doInBackground starts.
            dialogoWait = ProgressDialog.show(Login.this, getString(R.string.espere), getString(R.string.contactando), true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {}
    }
}
