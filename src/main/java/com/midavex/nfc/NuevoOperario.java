/*
 * Collects a new operator's name, ID number, email, phone and department, checks them, and makes
 * sure the ID number is not already in the local database. It then offers a camera photo before
 * saving. The operator is written to the local database through cad and then sent to the web
 * service by TareaGuardarOp. A positive id from the service replaces the local one and is kept in
 * nuevoOperario. After a successful creation the user may assign an NFC tag: foreground dispatch
 * delivers the scanned tag to onNewIntent, whose thread turns the tag id into hex and starts a
 * TareaTag for nuevoOperario.
 */
package com.midavex.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Encoder64;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Departamento;
import com.midavex.clases.DepartamentosSpinnerAdapter;
import com.midavex.clases.Operario;
import com.midavex.clases.TareaTag;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class NuevoOperario extends AppCompatActivity {
    private Button guardarBT;
    private Spinner depSP;
    /**
     * Entry 0 is the unassigned placeholder and the rest come from cad, in the same order the
     * spinner shows them, so a spinner position indexes this list directly.
     */
    private ArrayList<Departamento> deps;
    /**
     * Fixed slots used by position everywhere: 0 name, 1 ID number, 2 email, 3 phone.
     */
    private EditText[] tvs;
    protected ProgressDialog dialogoWait;
    protected ProgressDialog dialogoTag;
    private NfcAdapter nfcAdapter;
    private CAD cad;
    private String imei, user;
    /**
     * Set only in TareaGuardarOp.onPostExecute when the service returns an id, and read by
     * NfcProcessThread when a tag is scanned.
     */
    private Operario nuevoOperario;
    /**
     * Set just before the camera starts and read back in onActivityResult, because the camera
     * writes the photo to this location instead of returning it in the result intent.
     */
    private Uri imageUri;
    private Bitmap bitmap;
    SoundPool soundPool;
    int idError;
    int idCorrecto;
    boolean musica;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevooperario);
        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        user = intent.getStringExtra("user");
        // Built from the imei and user extras of the launching intent; every local database call
        // in this screen goes through it.
        cad = new CAD(this, imei, user);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        inicializarViews();
    }

    private void inicializarViews() {
        deps = new ArrayList<Departamento>();
        // The placeholder has id 0, so choosing the first spinner row stores the department as
        // "0".
        deps.add(new Departamento(0L, getString(R.string.sinasignar)));
        deps.addAll(cad.getDeps());
        tvs = new EditText[4];
        depSP = (Spinner) findViewById(R.id.new_dep);
        TextView newError = (TextView) findViewById(R.id.new_error);
        if (deps.size() > 0) {
            // Names are added in deps order, which keeps spinner positions and deps indices the
            // same for crearOperario.
            ArrayList<String> lista_dep = new ArrayList<String>();
            for (Departamento d : deps) {
                lista_dep.add(d.getNombre());
            }
            newError.setVisibility(View.INVISIBLE);
            depSP.setVisibility(View.VISIBLE);
            depSP.setAdapter(new DepartamentosSpinnerAdapter(this, R.layout.elemento_spinner_dep,
                    lista_dep));
        } else {
            newError.setVisibility(View.VISIBLE);
            depSP.setVisibility(View.INVISIBLE);
        }
        tvs[0] = (EditText) findViewById(R.id.new_nombre);
        tvs[1] = (EditText) findViewById(R.id.new_dni);
        tvs[2] = (EditText) findViewById(R.id.new_email);
        tvs[3] = (EditText) findViewById(R.id.new_tel);

        guardarBT = (Button) findViewById(R.id.new_guardarBT);
        guardarBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guardarOperario();
            }
        });
    }

    /**
     * Runs the checks in order: required fields, then local uniqueness of the ID number, then the
     * photo dialog. Creation continues later from a dialog button or from the camera result, not
     * from here.
     */
    private void guardarOperario() {
        if (camposObligatorios()) {
            if (!cad.existeDni(tvs[1].getText().toString())) {
                pedirFoto();
            } else {
                tvs[1].requestFocus();
                Toast.makeText(this, R.string.dni_existe, Toast.LENGTH_LONG).show();
                LogUtils.e("NuevoOP", "Ya existe el dni");
            }
        } else {
            LogUtils.e("NuevoOP", "Campos obligatorios");
        }
    }

    /**
     * foto is either a base64 JPEG from onActivityResult or the marker "-3" when the photo was
     * declined. The local insert comes first, and the server request only starts when cad returns
     * 0 or more; -1 stops here with only a log entry.
     */
    private void crearOperario(String foto) {
        Operario op = new Operario();
        op.setNombre(tvs[0].getText().toString());
        op.setDni(tvs[1].getText().toString());
        // Departamento seleccionado
        op.setDepartamento(String.valueOf(deps.get(depSP.getSelectedItemPosition()).getId()));
        op.setTelefono(tvs[3].getText().toString());
        op.setEmail(tvs[2].getText().toString());
        op.setFoto(foto);
        LogUtils.e("NuevoOP", "Operario guardado");
        LogUtils.e("Nuevo_op", op.toString());
        // Guardar el operario en la BBDD local
        if (cad.guardaOperario(op) > -1) {
            // Crear el operario en el servidor
            new TareaGuardarOp(op).execute();
        } else {
            LogUtils.e("nuevo op", "Error al guardar el operario");
        }
    }

    /**
     * Name and ID number are required; email is optional but must be valid when filled in; phone
     * is not checked. The first failing field gets focus and its own toast. Example: name "Ana",
     * ID "123", empty email gives true; the same with email "ana@" shows the email toast and gives
     * false.
     */
    private boolean camposObligatorios() {
        if (tvs[0].length() > 0) {
            if (tvs[1].length() > 0) {
                if (tvs[2].length() > 0) {
                    if (isValidEmail(tvs[2].getText())) {
                        return true;
                    } else {
                        Toast.makeText(this, R.string.campo_email, Toast.LENGTH_LONG).show();
                        tvs[2].requestFocus();
                    }
                } else {
                    return true;
                }
            } else {
                Toast.makeText(this, R.string.campo_dni, Toast.LENGTH_LONG).show();
                tvs[1].requestFocus();
            }
        } else {
            Toast.makeText(this, R.string.campo_nombre, Toast.LENGTH_LONG).show();
            tvs[0].requestFocus();
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void iniciarSonidos() {
        // Up to 10 simultaneous streams on the music stream; load returns sound ids kept in
        // idError and idCorrecto for later playback.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        idError = soundPool.load(this, R.raw.error, 0);
        idCorrecto = soundPool.load(this, R.raw.correcto, 0);

    }

    /**
     * Android requires foreground dispatch to be turned off when the activity pauses; it is turned
     * on only in createTag.
     */
    public void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    public void onStop() {
        super.onStop();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Tag intents arrive here because the pending intent built in createTag uses SINGLE_TOP, which
     * reuses this instance. Intents without an action are ignored, and the rest are handled off
     * the UI thread.
     */
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() != null) {
            new NfcProcessThread(intent).start();
        }
    }

    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent) {
            this.intent = intent;
        }

        public void run() {
            byte[] ba;
            // Obtenemos la etiqueta NFC
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            ba = tag.getId();
            String idHex = ByteArrayToHexString(ba);
            LogUtils.e("NfcWrite", "ID: " + idHex);
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Vibrates for 500 ms as feedback that the tag was read.
            v.vibrate(500);
            // Links the hex tag id to the operator created on the server, using nuevoOperario's
            // server id together with the user and imei from the launching intent.
            new TareaTag(NuevoOperario.this, nuevoOperario.getId(), idHex, user, imei, false)
                    .execute();
        }

        /**
         * Each byte is masked with 0xFF to make it unsigned, then written as its high nibble
         * followed by its low nibble in uppercase. Example: bytes 0x04, 0xA1 give "04A1". The
         * output has two characters per byte, and an empty array gives "".
         */
        String ByteArrayToHexString(byte[] bytes) {
            final String[] hexChars = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8",
                    "9", "A", "B", "C", "D", "E", "F"};
            String out = "";

            for (int j = 0; j < bytes.length; ++j) {
                int v = bytes[j] & 0xFF;
                out += hexChars[(v >> 4) & 0x0F];
                out += hexChars[v & 0x0F];
            }

            return out;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Taking the photo starts the camera with request code 1 and continues in onActivityResult.
     * Declining creates the operator at once with "-3" as the photo. Dismissing the dialog by
     * cancelling runs neither branch, so nothing is saved.
     */
    private void pedirFoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.foto_operario_question)
                .setTitle(R.string.hacer_foto)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton(R.string.hacer_foto,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  // Inicio de la aplicacion de camara
                                imageUri = getUriArchivoSalida(); // Uri donde la camara guarda la foto
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, 1);
                            }
                        }
                )
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        crearOperario("-3");
                    }
                })
                .show();
    }

    /**
     * From Android N on, passing a file Uri to another app is rejected, so a FileProvider content
     * Uri is used. The authority string must match a provider declared for the app, or
     * getUriForFile throws.
     */
    public Uri getUriArchivoSalida() {
        Uri fileUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUri = FileProvider.getUriForFile(this, "com.vigilantch.nfc.provider",
                    getArchivoSalida());
            return fileUri;
        } else {
            return Uri.fromFile(getArchivoSalida());
        }
    }

    /**
     * Get File output.
     *
     * @return File for output
     */
    private File getArchivoSalida() {
        Date d = new Date();
        // The timestamp is the prefix, and createTempFile adds a unique suffix and ".jpg", so
        // repeated photos within the same second still get distinct files.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss").format(d); // Nombre con la fecha de la foto
        // An app-specific external directory, which needs no storage permission.
        File tmpDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File result = null;
        try {
            result = File.createTempFile(date, ".jpg", tmpDir);
        } catch (Exception sde) {
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches pedirFoto. If the camera is cancelled the result is not OK and no
        // operator is created.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Frees the bitmap left from an earlier photo before loading a new one.
                if (bitmap != null)
                    bitmap.recycle();
                try {
                    Uri selectedImage = imageUri;
                    getContentResolver().notifyChange(selectedImage, null);
                    ContentResolver cr = getContentResolver();
                    bitmap = MediaStore.Images.Media.getBitmap(cr, selectedImage);
                    int width = bitmap.getWidth();
                    // Both sides shrink to 70%, truncated: a 4000×3000 photo becomes 2800×2100
                    // before it is encoded as a JPEG at quality 60.
                    width = (int) (width * 0.7);
                    int height = bitmap.getHeight();
                    height = (int) (height * 0.7);
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    String codifica = Encoder64.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 60);
                    crearOperario(codifica);
                    // The base64 string already holds the image, so the bitmap is no longer
                    // needed.
                    bitmap.recycle();
                } catch (Exception e) {
                    // Any failure while reading, scaling or encoding lands here, and the operator
                    // is not created.
                    Toast.makeText(this, getString(R.string.error_transformar), Toast.LENGTH_SHORT)
                            .show();
                    LogUtils.e("Camera", e.toString());
                }
            }
        }
    }

    /**
     * Reached only after the service created the operator. Assigning goes to createTag; refusing
     * clears the text fields for the next entry.
     */
    private void pedirTag() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.tag_operario_question)
                .setTitle(R.string.asignar_etiqueta)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setCancelable(true)
                .setPositiveButton(R.string.asignar,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                createTag();
                            }
                        }
                )
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        reiniciarTVs();
                    }
                })
                .show();
    }

    public void createTag() {
        // Without NFC hardware there is no adapter, and no tag can be read.
        if (nfcAdapter == null) {
            Toast.makeText(this, R.string.no_nfc_error, Toast.LENGTH_LONG).show();
            return;
        }
        // Cancelable wait dialog shown while the user brings a tag close.
        dialogoTag = ProgressDialog.show(this, getString(R.string.lea_tag),
                getString(R.string.lea_tag_long), true);
        dialogoTag.setCancelable(true);

        PendingIntent pendingIntent;
        // From Android 12 a PendingIntent must declare its mutability; FLAG_MUTABLE lets the
        // system add the tag extras to this intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
        // The listener does nothing, so cancelling the dialog leaves foreground dispatch on until
        // onPause.
        dialogoTag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
            }
        });

        if (nfcAdapter.isEnabled()) {
            // With no filters or tech lists, every tag scanned while this screen is in front is
            // delivered to onNewIntent.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
        } else {
            // When NFC is off, the dialog opens the NFC settings screen, or the wireless settings
            // before Jelly Bean, or finishes the activity and ends the process.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NuevoOperario.this);
                    builder.setMessage(R.string.please_enable_nfc)
                            .setTitle(R.string.nfc_desactivado)
                            .setCancelable(false)
                            .setPositiveButton(R.string.activar_nfc,
                                    new DialogInterface.OnClickListener() {

                                        public void onClick(final DialogInterface dialog,
                                                            final int id) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                startActivity(new Intent(
                                                        Settings.ACTION_NFC_SETTINGS));
                                            } else {
                                                startActivity(new Intent(
                                                        Settings.ACTION_WIRELESS_SETTINGS));
                                            }
                                        }
                                    }
                            )
                            .setNegativeButton(R.string.salir,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, final
                                        int id) {
                                            finish();
                                            System.exit(0);
                                        }
                                    }
                            );
                    builder.show();
                }
            });
        }
    }

    /**
     * Same conversion as in NfcProcessThread: two uppercase hex characters per byte, so 0x04, 0xA1
     * gives "04A1".
     */
    String ByteArrayToHexString(byte[] bytes) {
        final String[] hexChars = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8",
                "9", "A", "B", "C", "D", "E", "F"};
        String out = "";

        for (int j = 0; j < bytes.length; ++j) {
            int v = bytes[j] & 0xFF;
            out += hexChars[(v >> 4) & 0x0F];
            out += hexChars[v & 0x0F];
        }

        return out;
    }

    /**
     * Clears only the four text fields; the spinner selection is left as it is.
     */
    private void reiniciarTVs() {
        for (EditText et : tvs) {
            et.setText("");
        }
    }

    /**
     * Sends the locally saved operator to the web service. Result codes: -1 connection error, -2
     * operator already on the server, -3 server did not return a valid code, and a positive value
     * is the new server id.
     */
    class TareaGuardarOp extends AsyncTask<String, Void, Integer> {

        private Operario op;
        private String idTag;

        public TareaGuardarOp(Operario op) {
            this.op = op;
        }

        @Override
        protected Integer doInBackground(String... params) {
            int res = -1;
            // Guardamos el operario en red
            WebService ws = new WebService(NuevoOperario.this);
            res = ws.crearOperario(op, user);
            return res;
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so the runnable runs at once and the
            // wait dialog is up before doInBackground starts.
            runOnUiThread(new Runnable() {

                public void run() {
                    dialogoWait = ProgressDialog
                            .show(NuevoOperario.this, getString(R.string.espere),
                                    getString(R.string.guardando_operario), true);
                    dialogoWait.setCancelable(false);
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... nada) {
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Closes the dialog opened in onPreExecute before any result message is shown.
            dialogoWait.dismiss();
            // Mostramos un mensaje de salida
            AlertDialog.Builder builder = new AlertDialog.Builder(NuevoOperario.this);
            String mensaje = "";
            String titulo = getResources().getString(R.string.error);
            // Any value other than -1, -2 or -3 takes the default branch. Example: 57 updates the
            // local row and op to id 57 and shows the success title. A result of 0 also takes the
            // default branch, but the title stays "error" and no tag is offered.
            switch (res) {
                case -3:
                    mensaje = getString(R.string.error_servidor_operario);
                    LogUtils.e("OP", "Error devolver código servidor");
                    break;
                case -2:
                    mensaje = getString(R.string.error_existeoperario);
                    LogUtils.e("OP", "OP ya se encuentra en el servidor.");
                    break;
                case -1:
                    mensaje = getString(R.string.error_conexion);
                    break;
                default:
                    int nuevoId = res;
                    // Guardar el id recibido
                    cad.actualizarId(op, nuevoId);
                    // Actualizamos operario con el id correspondiente
                    op.setId((long) nuevoId);
                    // Guardar el operario nuevo
                    nuevoOperario = op;
                    mensaje = getString(R.string.operario_guardado);
                    LogUtils.e("OP", "OP creado correctamente.");
                    break;
            }
            if (res > 0) {
                titulo = getResources().getString(R.string.operario_creado);
            }
            builder.setMessage(mensaje).setTitle(titulo)
                    .setIcon(android.R.drawable.ic_dialog_alert).setCancelable(true)
                    .setPositiveButton(R.string.aceptar,
                            new DialogInterface.OnClickListener() {
                                // Tag assignment is offered only once the service has created
                                // the operator: after an error there is none to give a tag to.
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    // Pedir asignar el tag al nuevo operario
                                    if (res > 0) pedirTag();
                                }
                            });
            builder.show();
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Null or empty gives false; otherwise the whole text must match the platform email pattern,
     * so "ana@" fails.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
