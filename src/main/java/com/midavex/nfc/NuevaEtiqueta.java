/*
 * Screen for linking a scanned NFC tag to an operario. onCreate reads imei and user from the
 * starting intent, loads the operarios from CAD and selects the first; tapping the selector opens
 * OperarioSpinnerDialog, whose choice returns through onItemClick. createTag shows a waiting
 * dialog and enables foreground dispatch, so a scanned tag reaches this same instance through
 * onNewIntent. NfcProcessThread then turns the tag id into hex and starts TareaTag with the
 * selected operario. The refresh menu item fetches operarios from the web service and reloads them
 * from CAD. onPause turns dispatch off again.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Operario;
import com.midavex.clases.OperarioSpinnerDialog;
import com.midavex.clases.TareaTag;

import java.util.ArrayList;

public class NuevaEtiqueta extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Null on devices without NFC; createTag checks this before using it.
     */
    private NfcAdapter nfcAdapter;
    /**
     * dialogoWait covers the refresh request; dialogoTag is shown by createTag while it waits for
     * a tag.
     */
    protected ProgressDialog dialogoWait, dialogoTag;
    private String imei, user;
    private ImageView op_foto;
    private TextView op_dni;
    private TextView op_nombre;
    private ArrayList<Operario> operarios;
    private OperarioSpinnerDialog operariosDialog;
    /**
     * Set to the first operario on load and replaced in onItemClick; its id is sent with each
     * scanned tag.
     */
    private Operario operarioActivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_etiqueta);
        Intent extras = getIntent();
        imei = extras.getStringExtra("imei");
        user = extras.getStringExtra("user");
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        operarios = new ArrayList<Operario>();
        // Must follow the extras reads, since CAD is built with imei and user.
        cargarOperariosSpinner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nueva_etiqueta, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(nfcAdapter!=null){
            try{
                // Any exception is ignored, so pausing never fails when dispatch is off.
                nfcAdapter.disableForegroundDispatch(this);
            }
            catch(Exception e){}
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.nueva_etiqueta_refresh:
                actualizarOperarios();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void createTag(View v){
        // Without NFC hardware there is no adapter, and no tag can be read.
        if (nfcAdapter == null) {
            Toast.makeText(this, R.string.no_nfc_error, Toast.LENGTH_LONG).show();
            return;
        }
        dialogoTag = ProgressDialog.show(this,
                getString(R.string.lea_tag),
                getString(R.string.lea_tag_long), true);
        // Back can close the reading dialog.
        dialogoTag.setCancelable(true);
        PendingIntent pendingIntent;
        // Create a PendingIntent object so the Android system can
        // populate it with the details of the tag when it is scanned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_MUTABLE);
        }else
        {
            pendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0);
        }
        dialogoTag.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        if (nfcAdapter.isEnabled()) {
            // NFC is enabled
            nfcAdapter.enableForegroundDispatch(NuevaEtiqueta.this, pendingIntent, null, null);
        } else {
            // NFC is disabled
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    AlertDialog.Builder alert_nfc_dialog = new AlertDialog.Builder(NuevaEtiqueta.this);
                    alert_nfc_dialog.setMessage(R.string.please_enable_nfc).setTitle(R.string.nfc_desactivado)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_nfc,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            // The NFC settings action exists from Jelly Bean on;
                                            // older versions open the wireless settings.
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                                startActivity(new Intent(
                                                        Settings.ACTION_NFC_SETTINGS));
                                            } else {
                                                startActivity(new Intent(
                                                        Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        }

                                    })
                            .setNegativeButton(R.string.salir,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int id) {
                                            NuevaEtiqueta.this.finish();
                                            // Ends the whole process, not only this screen.
                                            System.exit(0);
                                        }
                                    });
                    alert_nfc_dialog.show();
                }
            });

        }
    }

    @Override
    public void onItemClick(AdapterView<?> selectedItemView, View selectedView, int position,
                            long selectedId) {
        // The adapter must hold Operario items, or this cast fails.
        Operario item = (Operario)selectedItemView.getItemAtPosition(position);
        operarioActivo = item;
        setOperario(item);
        operariosDialog.dismiss();
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Intents without an action are ignored.
        if (intent.getAction() != null) {
            NfcProcessThread nfcProcess = new NfcProcessThread(intent);
            // Tag handling runs on its own thread, off the UI thread.
            nfcProcess.start();
        }
    }

    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent) {
            super();
            this.intent = intent;
        }

        public void run() {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Example: an id of bytes 0x04, 0xA2 gives "04A2".
            String tagID = ByteArrayToHexString(tag.getId());

            LogUtils.e("NfcWrite", "ID: " + tagID);
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 500 ms to confirm the read.
            vibrator.vibrate(500);
            // The operario id is -1 when none is selected.
            TareaTag tareaTag = new TareaTag(NuevaEtiqueta.this, idOperarioSeleccionado(), tagID, user, imei, false);
            tareaTag.execute();
        }

        /**
         * Builds two uppercase hex digits per byte, high nibble first; an empty array gives "".
         */
        String ByteArrayToHexString(byte[] inarray) {
            int i, j, in;
            String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                    "A", "B", "C", "D", "E", "F" };
            String out = "";
            for (j = 0; j < inarray.length; ++j) {
                in = (int) inarray[j] & 0xff;
                i = (in >> 4) & 0x0f;
                out += hex[i];
                i = in & 0x0f;
                out += hex[i];
            }
            return out;
        }
    }

    /**
     * Same conversion as the thread's copy: two uppercase hex digits per byte, and "" for an empty
     * array.
     */
    String ByteArrayToHexString(byte[] inarray) {
        int i, j, in;
        String[] hex = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                "A", "B", "C", "D", "E", "F" };
        String out = "";
        for (j = 0; j < inarray.length; ++j) {
            in = (int) inarray[j] & 0xff;
            i = (in >> 4) & 0x0f;
            out += hex[i];
            i = in & 0x0f;
            out += hex[i];
        }
        return out;
    }

    /**
     * Called from onCreate and after a successful refresh. Each call rereads the list from CAD,
     * looks the views up again and sets a new click listener on the selector.
     */
    private void cargarOperariosSpinner(){
        CAD cad = new CAD(NuevaEtiqueta.this, imei, user);
        operarios = cad.getOperarios();
        op_foto = (ImageView)this.findViewById(R.id.op_foto);
        op_dni = (TextView)this.findViewById(R.id.op_dni);
        op_nombre = (TextView)this.findViewById(R.id.op_nombre);
        RelativeLayout spinnerLayout = (RelativeLayout)this.findViewById(R.id.spinnerLayout);
        spinnerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                abrirDialogOperarios();
            }
        });

        activarControles(operarios.size(),spinnerLayout);
    }

    private void abrirDialogOperarios() {
        operariosDialog = new OperarioSpinnerDialog(this,
                operarios, this);
        operariosDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        operariosDialog.show();

    }

    /**
     * The tag button is enabled only when there is at least one operario. With none, the hint text
     * replaces the selector; otherwise the first operario becomes active.
     */
    private void activarControles(int numOperarios, RelativeLayout spinnerLayout) {
        Button etiquetaButton = (Button)this.findViewById(R.id.btNewTag);
        TextView textETiqueta = (TextView) this.findViewById(R.id.tvNewTag);
        boolean enabled = (numOperarios > 0);
        etiquetaButton.setEnabled(enabled);
        if(enabled) {
            textETiqueta.setVisibility(View.INVISIBLE);
            spinnerLayout.setVisibility(View.VISIBLE);
            Operario operario = operarios.get(0);
            operarioActivo = operario;
            setOperario(operario);
        } else {
            textETiqueta.setVisibility(View.VISIBLE);
            spinnerLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void setOperario(Operario operario) {
        // A photo value of "-3" shows the generic drawable; any other value is decoded from
        // Base64.
        if(!operario.getFoto().equals("-3"))
            op_foto.setImageBitmap(decodeBase64(operario.getFoto()));
        else
            op_foto.setImageResource(R.drawable.foto_generica);


        op_nombre.setText(operario.getNombre());
        op_dni.setText(operario.getDni());
    }

    private long idOperarioSeleccionado(){
        if(operarioActivo != null) {
            return operarioActivo.getId();
        } else {
            return -1;
        }
    }

    private void actualizarOperarios() {
        TareaRefresh refresh = new TareaRefresh();
        refresh.execute(user);
    }

    /**
     * Fetches operarios from the web service. A result of 0 reloads the list from CAD; -1, -2 and
     * -3 show matching messages.
     */
    class TareaRefresh extends AsyncTask<String,Void,Integer>{

        @Override
        protected Integer doInBackground(String... params) {
            WebService ws = new WebService(NuevaEtiqueta.this);
            // Passes the user, the image-download flag read from Principal and a null third
            // argument.
            return ws.getOperarios(params[0], Principal.getDescargaImagenes(),null);
        }

        @Override
        protected void onPreExecute() {
            dialogoWait = ProgressDialog.show(NuevaEtiqueta.this, getString(R.string.espere),
                    getString(R.string.contactando), true);
            // Back can close the wait dialog.
            dialogoWait.setCancelable(true);
            dialogoWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dlgInterface) {
                    TareaRefresh.this.onCancelled();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onCancelled(){
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog closes before the result is handled.
            dialogoWait.dismiss();
            int iResult = result.intValue();
            if(iResult==0){
                cargarOperariosSpinner();
            }
            else {
                String mensajeError = "";
                // Codes outside -1 to -3 leave the message empty, so the alert shows only its
                // title.
                switch(iResult) {
                    case -1:
                        mensajeError = getString(R.string.error_conexion);
                        break;
                    case -2:
                        mensajeError = getString(R.string.error_operarios_norecibidos);
                        break;
                    case -3:
                        mensajeError = getString(R.string.error_nohay_operarios);
                        break;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(NuevaEtiqueta.this);
                builder.setMessage(mensajeError)
                        .setTitle(R.string.error)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        }

    }

    /**
     * Base64.DEFAULT expects standard Base64 text; decodeByteArray returns null when the bytes are
     * not an image.
     */
    private Bitmap decodeBase64(String encodedImage){
        byte[] array = Base64.decode(encodedImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(array, 0, array.length);

    }
}
