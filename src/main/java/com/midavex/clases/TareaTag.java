/*
 * Sends a request to link an NFC tag id to an operario through WebService on a background thread.
 * It shows a non-cancelable progress dialog meanwhile and then reports the returned status code in
 * an alert. A success, connection-error, insert-error or no-operarios code gets a plain message.
 * Any other code is shown inside a message offering to overwrite, and accepting starts a fresh
 * task with sobreescribir set to true.
 */
package com.midavex.clases;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.WebService;
import com.midavex.nfc.R;

public class TareaTag extends AsyncTask<String, Void, String> {

    private Activity ctx;
    private long idOperario;
    private String idTag;
    private String user;
    private String imei;
    boolean sobreescribir;

    protected ProgressDialog dialogoWait;

    public TareaTag(Activity ctx, long idOperario, String idTag, String user, String imei, boolean sobreescribir) {
        super();
        this.ctx = ctx;
        this.idOperario = idOperario;
        this.idTag = idTag;
        this.user = user;
        this.imei = imei;
        this.sobreescribir = sobreescribir;
    }


    @Override
    protected String doInBackground(String... params) {

        WebService webservice = new WebService(this.ctx);
        // The status comes back as a string code, and onPostExecute switches on it.
        String status = webservice.createTag(this.idTag, this.idOperario, this.user, this.sobreescribir);

        return status;
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPreExecute() {

        // onPreExecute already runs on the UI thread, so runOnUiThread runs the block at once and
        // the dialog exists before onPostExecute dismisses it.
        this.ctx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogoWait = ProgressDialog.show(ctx, ctx.getString(R.string.espere), ctx.getString(R.string.creando_etiqueta), true);
                dialogoWait.setCancelable(false);
            }
        });
    }

    @Override
    protected void onPostExecute(final String res) {
        this.dialogoWait.dismiss();
        AlertDialog.Builder dialog;
        String mensaje;
        boolean fallo;
        fallo = true;
        // fallo starts true and only the default case clears it, so exactly that case gets the
        // overwrite dialog.
        switch (res) {
            case "0":
                mensaje = this.ctx.getString(R.string.etiqueta_creada_correctamente);
                LogUtils.e("TAG", "La etiqueta se ha creado correctamente.");
                break;

            case "-1":
                mensaje = this.ctx.getString(R.string.error_conexion);
                break;
            case "-4":
                mensaje = this.ctx.getString(R.string.error_insertar_etiqueta);
                LogUtils.e("TAG", "No se ha podido insertar la etiqueta en la BDD.");
                break;
            case "-3":
                mensaje = this.ctx.getString(R.string.error_nohay_operarios);
                break;
            default:
                // Cualquier otro valor indica que la etiqueta ya existe: se ofrece sobreescribirla
                mensaje = String.format(this.ctx.getString(R.string.etiqueta_utilizada), res);
                LogUtils.e("TAG", "La etiqueta ya se encuentra en el servidor.");
                fallo = false;
                break;
        }

        String titulo = this.ctx.getResources().getString(R.string.error);
        // The title is the error text unless the code is "0".
        if(res.equals("0")) titulo = this.ctx.getResources().getString(R.string.etiqueta_creada);
        dialog = new AlertDialog.Builder(ctx);
        if (!fallo) {
            dialog.setMessage(mensaje).setTitle(this.ctx.getString(R.string.sobreescribirtag)).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true).setPositiveButton(R.string.sobreescribir, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // An AsyncTask runs only once, so the retry builds a new TareaTag with the
                    // same data and the overwrite flag on.
                    sobreescribir = true;
                    new TareaTag(ctx, idOperario, idTag, user, imei, sobreescribir).execute();
                }
            }).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            dialog.setMessage(mensaje).setTitle(titulo)
                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // Only after a successful creation does accepting also close the
                            // calling activity.
                            if(res.equals("0")) ctx.finish();
                        }
                    });
        }
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(Void... values) {

    }
}
