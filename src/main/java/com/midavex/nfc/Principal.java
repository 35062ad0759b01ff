/*
 * Runs the main clock-in screen, where an NFC tag read, a typed code or a PIN entered in
 * Fichaje_Pin becomes a Lectura that is shown to the operator and then sent and stored by
 * TareaLectura. Tag intents arrive through foreground dispatch in onNewIntent. NfcProcessThread
 * handles each one and passes it to pedirTemperatura or pedirTipoABC, which chain optional dialogs
 * for temperature, reading type and observations before procesarLectura or procesarLecturaPin
 * build the record. lastLocation, written through the static actualizaPosicion, supplies the
 * coordinates, and the static preferences field backs the photo, sound and name switches. onCreate
 * must run before those static getters, and onResume re-arms the NFC dispatch that onPause
 * removes.
 */
package com.midavex.nfc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.VigilantUtils;
import com.midavex.auxlib.WebService;
import com.midavex.clases.DialogoGen;
import com.midavex.clases.Lectura;
import com.midavex.clases.Operario;
import com.midavex.clases.SeleccionCliente;
import com.midavex.clases.TipoABC;
import com.midavex.clases.TiposABCAdapter;
import com.midavex.clases.TiposABCDialog;
import com.midavex.clases.Tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * onClick serves views whose listener is this activity, and it reacts only to the
 * dialog_cancelarBT and dialog_accionBT ids.
 */
public class Principal extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Principal";
    private Button btFicharPin;
    /**
     * Held statically and reassigned in every onCreate; of these, only textActividad is written in
     * this class, with the client name on each resume.
     */
    private static TextView textPos, textFechaPos, textActividad, textProvider;
    private ImageView imgLogo;
    private NfcAdapter nfcAdapter;
    private LocationManager locManager;
    private AlertDialog dialogGPS;
    private PendingIntent pendingIntentNFC;
    private String ultimaHora;
    private String user;
    private String imei;
    /**
     * Latest fix handed in through actualizaPosicion. It is null until the first call, and while
     * it is null the readings use -999 for both coordinates.
     */
    private static Location lastLocation;
    private Operario ultimoOp;
    /**
     * intentServiceGPS is kept so that onDestroy can stop the same Tracker service that
     * iniciarServicioGPS started.
     */
    private Intent intentServiceGPS, intentServiceLecturas, intentServiceOperarios;
    private Handler mHandler = new Handler();
    boolean musica;
    SoundPool soundPool;
    /**
     * Sound IDs returned by SoundPool.load in iniciarSonidos and passed to playSound.
     */
    int idError, idCorrecto;
    private Sesion sesion;
    /**
     * Set while NfcProcessThread handles a tag, so a tag intent that arrives meanwhile is dropped
     * rather than queued. It is cleared in that thread's finally block, which runs once the
     * dialogs have been posted, not when the operator answers them.
     */
    private boolean procesando;
    private DialogoGen dg;
    private boolean novedadesActivo;
    private String tLicencia;
    private Lectura ultimaLectura;
    /**
     * Request code shared by iniciarFichajePin and onActivityResult to recognise the result of the
     * PIN screen.
     */
    static final int FICHAJE_PIN = 1;
    /**
     * Static so the static getters at the end of the class can read it; it is null until onCreate
     * assigns it.
     */
    private static SharedPreferences preferences;
    private boolean pedirTemp;
    /**
     * Flags taken from the launching intent, 0 when the extra is absent; crear drives which menu
     * items are visible and is forwarded to child screens by lanzarActivity.
     */
    private int sustituir, crear;
    /**
     * dialogoWait is the indeterminate dialog that TareaRefresh shows during the bulk operario
     * download.
     */
    protected ProgressDialog dialogoWait, dialogoTag;

    private String URL_Logo;
    private Target logoTarget;

    /**
     * Tears down what onCreate started. It clears the notifications posted by this app, dismisses
     * the GPS dialog so its window does not outlive the activity, and stops the Tracker service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        myNotificationManager.cancelAll();

        if (dialogGPS != null)
            dialogGPS.dismiss();

        // The same Intent object used to start the service identifies it for stopService.
        stopService(intentServiceGPS);
        // The sounds loaded in onCreate are freed with the activity.
        soundPool.release();
    }

    /**
     * Reads imei, user and the crear and sustituir flags from the launching intent, then starts
     * location tracking, loads the sounds, binds the views, backs up the local database, prepares
     * the NFC PendingIntent and starts the logo download. iniciarServicioGPS reads the user field,
     * so the extras must be read before it is called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        // Session values decide the logo address, the client label and which dialogs a reading
        // goes through.
        sesion = Sesion.GetInstance(this);

        // Must be assigned before anything calls getDescargaImagenes, getSonidos or
        // getMostrarNombres, because those read it directly.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        LogUtils.e("Preferencias", preferences.toString());

        Intent intent = getIntent();
        imei = intent.getStringExtra("imei");
        user = intent.getStringExtra("user");
        crear = intent.getIntExtra("crear",0);
        sustituir = intent.getIntExtra("sustituir",0);
        ultimaLectura = null;

        // Null on devices without NFC; onPause, onResume and compruebaNFC each check for that
        // before using it.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        iniciarServicioGPS();
        iniciarSonidos();
        textPos = (TextView)findViewById(R.id.textPos);
        textFechaPos = (TextView)findViewById(R.id.textFechaPos);
        textActividad = (TextView)findViewById(R.id.textActividad);
        textProvider = (TextView)findViewById(R.id.textProvider);
        imgLogo = (ImageView)findViewById(R.id.imgLogo);

        btFicharPin = (Button)findViewById(R.id.btFicharPin);

        //Copia de seguridad de la BD
        CAD cad = new CAD(this, imei, user);
        // A failed backup is only logged, so startup continues without it.
        try {
            cad.backupDB();
        } catch (Exception e)
        {
            LogUtils.e("Error", "Backup BD" + e.getMessage());
        }

        // From Android 12 (API 31) a PendingIntent must declare its mutability, and foreground
        // dispatch needs a mutable one because the system adds the tag extras to it. SINGLE_TOP
        // makes the tag arrive in onNewIntent of this instance instead of starting a new activity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){
            pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        }else {
            // Before API 31 the flag argument 0 leaves the PendingIntent mutable by default.
            pendingIntentNFC = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        // Builds the logo address from the session server over HTTPS, followed by a data folder,
        // the serial number and the delegation as path segments, ending in logo.jpg.
        URL_Logo = "https://" + sesion.getServer() + "/data/" + sesion.getNserie() + "/" + sesion.getDelegacion() + "/logo.jpg" ;

        // Picasso keeps only a weak reference to a Target: the field holds it until the logo
        // arrives, or it may be garbage collected first and the logo never shown.
        logoTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                // Picasso calls this on the main thread when the image arrives. It writes a JPEG
                // copy to vigilant_nfc/logo.jpg in the app's external files directory and then
                // shows the view from that file. A null directory or a write failure lands in the
                // catch, so only an error is logged and setVisibility is not reached.
                try {
                    // Save the image to the app's external files directory

                    // Get the external files directory path
                    String path = getExternalFilesDir(null).toString();

                    // Create a file to save the image
                    File dir = new File(path + "/vigilant_nfc");
                    // mkdirs also creates any missing parent folders; the folder persists, so
                    // later launches overwrite the same file.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, "logo.jpg");

                    // The stream is opened before compress writes into it; 90 is the quality on
                    // the 0 to 100 JPEG scale.
                    FileOutputStream stream = new FileOutputStream(file);
                    // Compress the bitmap and save in jpg format
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    // Mostrar logo en pantalla
                    imgLogo.setImageURI(Uri.fromFile(file));
                    imgLogo.setVisibility(View.VISIBLE);

                    stream.flush();
                    stream.close();

                } catch (Exception e) {
                    Log.e("ERROR", "Error al guardar logo: " + e.getMessage());
                }
            }

            // The failure and placeholder hooks are empty, so a missing logo leaves imgLogo as the
            // layout defines it.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawabl) {

            }
        };
        // Starts the asynchronous download; the Target callbacks fire later on the main thread.
        Picasso.with(this).load(URL_Logo).into(logoTarget);
        // Warns at each creation when the device has no NFC adapter.
        compruebaNFC();
    }

    /**
     * The pool allows up to 10 simultaneous streams on the music stream; the final 0 is the
     * sample-rate quality argument.
     */
    private void iniciarSonidos(){
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        idError = soundPool.load(this, R.raw.error, 0);
        idCorrecto = soundPool.load(this, R.raw.correcto, 0);
    }

    /**
     * Starts the Tracker service with the current user. startForegroundService is used from API
     * 26, where background-start limits apply, and plain startService before that.
     */
    private void iniciarServicioGPS(){
        LogUtils.d(TAG,"Iniciando servicio GPS");
        intentServiceGPS = new Intent(this, Tracker.class);
        intentServiceGPS.putExtra("user", user);
        intentServiceGPS.putExtra("tiempo", 2);
        intentServiceGPS.putExtra("distancia", 50);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intentServiceGPS);
        } else{
            startService(intentServiceGPS);
        }

        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Static, so it can be called without a reference to this activity. It only swaps the shared
     * reference, and the next reading picks up the new value.
     */
    public static void actualizaPosicion(Location loc){
        //Asignamos última localización
        lastLocation = loc;

    }

    /**
     * Shows a non-cancelable prompt with a shortcut to location settings, but only when the GPS
     * provider is off. The dialog is kept in dialogGPS so onStop and onDestroy can dismiss it.
     * Because onResume calls this on every return, coming back with GPS still off shows the prompt
     * again.
     */
    private void compruebaGPS(){
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder( Principal.this);
                    builder.setMessage(R.string.gps_off)
                            .setTitle(R.string.atencion)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable( false )
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(R.string.activar_gps, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) );
                                }
                            });
                    dialogGPS = builder.create();
                    dialogGPS.show();
                }
            });

        }
    }

    /**
     * Foreground dispatch must be turned off while the activity is paused and is turned back on in
     * onResume, so tags reach onNewIntent only while this screen is in front.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (nfcAdapter!= null) nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Dismissing here keeps the prompt from staying attached while the screen is in the
     * background; compruebaGPS shows it again on the next resume if GPS is still off.
     */
    @Override
    public void onStop(){
        super.onStop();
        if (dialogGPS != null)
            dialogGPS.dismiss();
    }

    /**
     * Reads the automatic date and time setting from Settings.Global on API 17 and later, or from
     * Settings.System before that, with 0 if it is missing. Any value other than 1 counts as off
     * and shows a non-cancelable dialog whose only button opens the date settings; AlertDialog
     * closes the dialog when that button is pressed.
     */
    private void compruebaPhoneTime(){
        int settingsValue = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settingsValue = Settings.Global.getInt(
                    getContentResolver(), Settings.Global.AUTO_TIME, 0);
        }
        else {
            settingsValue = Settings.System.getInt(
                    getContentResolver(), Settings.System.AUTO_TIME, 0);
        }

        // Collapses the setting to 1 or 0; for example, a stored 2 becomes 0 and triggers the
        // prompt.
        settingsValue = (settingsValue==1)?1:0;
        if (settingsValue == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder( Principal.this);
                    builder.setMessage(R.string.autodate_off)
                            .setTitle(R.string.atencion)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setCancelable( false )
                            .setPositiveButton(R.string.activar_autodate, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startActivity( new Intent(Settings.ACTION_DATE_SETTINGS) );
                                }
                            });
                    builder.show();
                }
            });

        }
    }

    /**
     * Each return to this screen refreshes the client name label, repeats the clock and GPS
     * checks, reloads the preferences and enables NFC dispatch again.
     */
    @Override
    public void onResume(){
        super.onResume();
        CAD cad = new CAD(this, imei, user);
        String nom = cad.getNombreCliente(sesion.getClienteId());
        textActividad.setText(nom);
        compruebaPhoneTime();
        compruebaGPS();
        loadPreferences();

        // A launch without the user extra closes the screen. finish only schedules that, so the
        // remaining lines of this method still run.
        if (user == null){
            finish();
        }

        // Dispatch is requested only when NFC is present and switched on. Passing null filters and
        // tech lists sends every discovered tag to this activity.
        if (nfcAdapter!= null && nfcAdapter.isEnabled()){
             nfcAdapter.enableForegroundDispatch(this, pendingIntentNFC, null, null);
        }
    }

    /**
     * Any intent with an action, such as those from foreground dispatch, goes to a new
     * NfcProcessThread, so the tag handling and database check run off the main thread.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction()!=null){
            // Abrimos Thread asincrono
            NfcProcessThread nfcProcessThread = new NfcProcessThread(intent);
            nfcProcessThread.start();
        }
    }



    /**
     * When crear is 0, the tag management, settings, new-operario and code-reading items are
     * hidden; when crear is nonzero, newTag ends up visible. seleccionarActividad appears only
     * when the session picks its client manually.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);

        MenuItem gestionTags = menu.findItem(R.id.gestionTags);
        MenuItem fichajeManual = menu.findItem(R.id.fichajeManual);
        MenuItem config = menu.findItem(R.id.config);
        MenuItem nuevoOperario = menu.findItem(R.id.nuevoOperario);
        MenuItem leerCodigo = menu.findItem(R.id.leerCodigo);
        MenuItem seleccionarActividad = menu.findItem(R.id.seleccionarActividad);
        MenuItem actualizarOperarios = menu.findItem(R.id.actualizarOperarios);

        if (crear == 0){
            gestionTags.setVisible(false);
            config.setVisible(false);
            nuevoOperario.setVisible(false);
            leerCodigo.setVisible(false);
        }
        else {
            MenuItem newTag = menu.findItem(R.id.newTag);
            //Si tiene permisos para crear tags en el Servidor
            if (crear == 0){
                newTag.setVisible(false);
            }else{
                newTag.setVisible(true);
            }
        }

        if (sesion.isClienteManual()){
            seleccionarActividad.setVisible(true);
        }else{
            seleccionarActividad.setVisible(false);
        }

        return true;
    }

    /**
     * Routes the menu items. Screens that need the identity get imei, user and crear through
     * lanzarActivity with true, the incident screen also gets the last position when one exists,
     * and actualizarOperarios starts the bulk operario download for the current user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        switch (id){
            case R.id.leerCodigo:
                return lanzarActivity(LeerCodigo.class, false); //LEER Código QR

            case R.id.config:
                return lanzarActivity(Config.class, false); //Configuración Aplicción

            case R.id.newIncident:
                intent = new Intent(this, NuevaIncidencia.class);
                intent.putExtra("imei", imei);
                intent.putExtra("user", user);
                Location loc = lastLocation;
                if (loc != null){
                    intent.putExtra("posicion", loc);
                }
                startActivity(intent);
                return true;

            case R.id.newTag:
                return lanzarActivity(NuevaEtiqueta.class, true); //Crear etiqueta

            case R.id.nuevoOperario:
                return lanzarActivity(NuevoOperario.class, true); //Crear operario

            case R.id.fichajeManual:
                fichajeManual();
                return true;
            case R.id.actualizarOperarios:
                //Descargar últimos operarios (masivo)
                new TareaRefresh().execute(user);
                return true;

            case R.id.historico:
                return lanzarActivity(Historico.class, true);

            case R.id.salir:
                finish();
                return true;

            case R.id.acercaDe:
                VigilantUtils.aboutDialog(this);
                return true;

            case R.id.seleccionarActividad:
                 intent = new Intent(this, SeleccionCliente.class);
                 intent.putExtra("fromPrincipal", true);
                 startActivity(intent);
                 return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Always returns true, so callers can return its result as the handled value of
     * onOptionsItemSelected.
     */
    private boolean lanzarActivity(Class<?> cls, boolean enviarDatos){
        Intent intent;
        intent = new Intent(this, cls);
        if (enviarDatos){intent.putExtra("imei", imei);intent.putExtra("user", user);intent.putExtra("crear", crear); }
        startActivity(intent);
        return true;
    }

    /**
     * Only the two dialog button ids are handled; dialog_accionBT closes the activity.
     */
    @Override
    public void onClick( View v ) {
        switch( v.getId() ) {
            case R.id.dialog_cancelarBT :
                dg.dismiss(); break;
            case R.id.dialog_accionBT :
                finish();
                dg.dismiss(); break;
        }
    }

    /**
     * Replaces the default back action, so the back key alone does not close the screen; the
     * action button of this confirmation, handled in onClick, does.
     */
    @Override
    public void onBackPressed() {
        dg = new DialogoGen( getResources().getString( R.string.salir_question ), getResources().getString( R.string.salir_confirmar ), getResources().getString( R.string.salir ), this, this );
        dg.show();
    }

    /**
     * Collects the reading type and the observations before calling procesarLectura. A type
     * chooser appears only when the session asks for status and more than one type exists: with
     * three types and a tap on the second, status becomes that type's id, while with one type or
     * none status is 0. An observations dialog follows when the session asks for it; otherwise the
     * text is empty. The dialogs are posted with runOnUiThread because NfcProcessThread also calls
     * this method.
     */
    private void pedirTipoABC(final String uid, final boolean manual){
        CAD cad = new CAD(this, imei, user);
        final ArrayList<TipoABC> tiposABC;
        tiposABC = cad.getTiposABC();
        if (sesion.getPedirStatus() && tiposABC.size() > 1) {
            runOnUiThread(new Runnable() {
                // A field of the Runnable, so the click listener, created before the dialog, can
                // dismiss it. It is assigned before show, so it is set by the time an item is
                // clicked.
                private TiposABCDialog dialogoTiposABC;

                @Override
                public void run() {
                    LayoutInflater factory = getLayoutInflater();
                    TiposABCAdapter adapter = new TiposABCAdapter(Principal.this, factory, tiposABC);
                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
                            dialogoTiposABC.dismiss();

                            if (sesion.getPedirObservaciones()) {
                                // The input callback is empty because the text is read from the
                                // field only when Aceptar is pressed. Cancelling this dialog skips
                                // procesarLectura, so the reading is not recorded.
                                new MaterialDialog.Builder( Principal.this )
                                        .title(R.string.observaciones)
                                        .cancelable(true)
                                        .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                        .positiveText(R.string.aceptar)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                CharSequence obs = dialog.getInputEditText().getText();
                                                // position indexes the same list given to the
                                                // adapter, so the chosen row maps straight to its
                                                // TipoABC id.
                                                procesarLectura(uid, manual, tiposABC.get(position).getId(), obs.toString());
                                            }
                                        }).show();
                            }
                            else
                            {
                                procesarLectura(uid, manual, tiposABC.get(position).getId(), "");
                            }

                        }
                    };

                    dialogoTiposABC = new TiposABCDialog(Principal.this,adapter,tiposABC,listener);
                    dialogoTiposABC.setTitle(getString(R.string.elegirTipoLectura));
                    dialogoTiposABC.show();
            }
        });
        } else {
            // No activado el pedirStatus
            if (sesion.getPedirObservaciones())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder( Principal.this )
                                .title(R.string.observaciones)
                                .cancelable(true)
                                .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                .positiveText(R.string.aceptar)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        CharSequence obs = dialog.getInputEditText().getText();
                                        procesarLectura(uid, manual, 0, obs.toString());
                                    }
                                }).show();
                    }
                });
            }
            else {
                // With no dialog to show, the reading proceeds at once on the calling thread with
                // status 0 and no observations.
                procesarLectura(uid, manual, 0, "");
            }
        }
    }

    /**
     * Same flow as the two-argument pedirTipoABC, except that the temperature text travels as the
     * observations. It goes alone when no observations are asked for, or joined to the typed text
     * with a spaced hyphen, so 36,7 and tarde give "36,7 - tarde".
     */
    private void pedirTipoABC(final String uid, final boolean manual, final String temp){
        CAD cad = new CAD(this, imei, user);
        final ArrayList<TipoABC> tiposABC;
        tiposABC = cad.getTiposABC();
        if (sesion.getPedirStatus() && tiposABC.size() > 1) {
            runOnUiThread(new Runnable() {
                private TiposABCDialog dialogoTiposABC;

                @Override
                public void run() {
                    LayoutInflater factory = getLayoutInflater();
                    TiposABCAdapter adapter = new TiposABCAdapter(Principal.this, factory, tiposABC);
                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
                            dialogoTiposABC.dismiss();

                            if (sesion.getPedirObservaciones()) {
                                new MaterialDialog.Builder( Principal.this )
                                        .title(R.string.observaciones)
                                        .cancelable(true)
                                        .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                        .positiveText(R.string.aceptar)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                CharSequence obs = dialog.getInputEditText().getText();
                                                procesarLectura(uid, manual, tiposABC.get(position).getId(), temp + " - " + obs.toString());
                                            }
                                        }).show();
                            }
                            else
                            {
                                procesarLectura(uid, manual, tiposABC.get(position).getId(), temp);
                            }

                        }
                    };

                    dialogoTiposABC = new TiposABCDialog(Principal.this,adapter,tiposABC,listener);
                    dialogoTiposABC.setTitle(getString(R.string.elegirTipoLectura));
                    dialogoTiposABC.show();
                }
            });
        } else {
            // No activado el pedirStatus
            if (sesion.getPedirObservaciones())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder( Principal.this )
                                .title(R.string.observaciones)
                                .cancelable(true)
                                .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                .positiveText(R.string.aceptar)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        CharSequence obs = dialog.getInputEditText().getText();
                                        procesarLectura(uid, manual, 0, temp + " - " + obs.toString());
                                    }
                                }).show();
                    }
                });
            }
            else {
                procesarLectura(uid, manual, 0, temp);
            }
        }
    }

    /**
     * Shows a non-cancelable temperature dialog whose buttons step the value by 0.1; it is built
     * through runOnUiThread because NfcProcessThread calls this method. Aceptar passes the text as
     * shown to the temperature overload of pedirTipoABC, and Cancelar closes the dialog without
     * recording the reading.
     */
    private void pedirTemperatura(final String uid, final boolean manual){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialogoTemp;

                dialogoTemp = new Dialog(Principal.this);
                // Quitar el título de la ventana
                dialogoTemp.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Asociar el layout del diálogo
                dialogoTemp.setContentView(R.layout.dialog_temp);
                dialogoTemp.setCancelable(false);

                final TextView textTemp = (TextView)dialogoTemp.findViewById(R.id.temp);

                Button btSubir = (Button)dialogoTemp.findViewById(R.id.btSubir);
                Button btBajar = (Button)dialogoTemp.findViewById(R.id.btBajar);

                btBajar.setOnClickListener(new View.OnClickListener() {
                    private String result;

                    @Override
                    public void onClick(View view) {
                        // Float.parseFloat accepts only '.', while String.format below uses the
                        // default locale and may write ','. Swapping commas first lets either form
                        // be stepped: "36,6" becomes 36.6, minus 0.1 is about 36.5 as a float, and
                        // it is shown as "36,5" under a comma locale.
                        String temp = textTemp.getText().toString();
                        temp = temp.replace(",", ".");
                        float res = (float)(Float.parseFloat(temp) - 0.1);
                        result = String.valueOf(res);
                        result = result.replace(".", ",");
                        //Formateamos el resultado a un decimal (máximo)
                        textTemp.setText(String.format("%.1f", Float.valueOf(res)));
                    }

                });

                btSubir.setOnClickListener(new View.OnClickListener() {
                    private String result;

                    @Override
                    public void onClick(View view) {
                        // Same parsing as btBajar; "36,6" plus 0.1 shows as 36,7 or 36.7 depending
                        // on the locale, because %.1f rounds away float error such as 36.699997.
                        String temp = textTemp.getText().toString();
                        temp = temp.replace(",", ".");
                        float res = (float)(Float.parseFloat(temp) + 0.1);
                        result = String.valueOf(res);
                        result = result.replace(".", ",");
                        //Formateamos el resultado a un decimal (máximo)
                        textTemp.setText(String.format("%.1f", Float.valueOf(res)));
                    }
                });

                final TextView bAceptar = (TextView) dialogoTemp.findViewById(R.id.dialog_accionBT);
                TextView bCancelar = (TextView) dialogoTemp.findViewById(R.id.dialog_cancelarBT);
                bCancelar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogoTemp.dismiss();
                    }

                });

                bAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text is taken as displayed, with whichever decimal separator the
                        // format produced, and is passed on as a string.
                        String temp = textTemp.getText().toString();
                        dialogoTemp.dismiss();
                        pedirTipoABC(uid, manual, temp);
                    }
                });
                dialogoTemp.show();
            }
        });
    }

    /**
     * Same temperature dialog as pedirTemperatura, but for the PIN path. Aceptar continues with
     * pedirTipoABCPin, carrying the operario already looked up from the PIN, which may be null.
     */
    private void pedirTemperaturaPin(final Operario operario){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialogoTemp;

                dialogoTemp = new Dialog(Principal.this);
                // Quitar el título de la ventana
                dialogoTemp.requestWindowFeature(Window.FEATURE_NO_TITLE);

                // Asociar el layout del diálogo
                dialogoTemp.setContentView(R.layout.dialog_temp);
                dialogoTemp.setCancelable(false);

                final TextView textTemp = (TextView)dialogoTemp.findViewById(R.id.temp);

                Button btSubir = (Button)dialogoTemp.findViewById(R.id.btSubir);
                Button btBajar = (Button)dialogoTemp.findViewById(R.id.btBajar);

                btBajar.setOnClickListener(new View.OnClickListener() {
                    private String result;

                    @Override
                    public void onClick(View view) {
                        String temp = textTemp.getText().toString();
                        temp = temp.replace(",", ".");
                        float res = (float)(Float.parseFloat(temp) - 0.1);
                        result = String.valueOf(res);
                        result = result.replace(".", ",");
                        //Formateamos el resultado a un decimal (máximo)
                        textTemp.setText(String.format("%.1f", Float.valueOf(res)));
                    }

                });

                btSubir.setOnClickListener(new View.OnClickListener() {
                    private String result;

                    @Override
                    public void onClick(View view) {
                        String temp = textTemp.getText().toString();
                        temp = temp.replace(",", ".");
                        float res = (float)(Float.parseFloat(temp) + 0.1);
                        result = String.valueOf(res);
                        result = result.replace(".", ",");
                        //Formateamos el resultado a un decimal (máximo)
                        textTemp.setText(String.format("%.1f", Float.valueOf(res)));
                    }
                });

                final TextView bAceptar = (TextView) dialogoTemp.findViewById(R.id.dialog_accionBT);
                TextView bCancelar = (TextView) dialogoTemp.findViewById(R.id.dialog_cancelarBT);
                bCancelar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialogoTemp.dismiss();
                    }

                });

                bAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String temp = textTemp.getText().toString();
                        dialogoTemp.dismiss();
                        pedirTipoABCPin(operario, temp);
                    }
                });
                dialogoTemp.show();
            }
        });
    }

    /**
     * PIN counterpart of pedirTipoABC. It shows the same type and observations dialogs and ends in
     * procesarLecturaPin with the operario found by onActivityResult instead of a tag id. It is
     * called on the main thread, where runOnUiThread runs its Runnable immediately.
     */
    private void pedirTipoABCPin(final Operario operario){
        CAD cad = new CAD(this, imei, user);
        final ArrayList<TipoABC> tiposABC;
        tiposABC = cad.getTiposABC();
        if (sesion.getPedirStatus() && tiposABC.size() > 1) {
            runOnUiThread(new Runnable() {
                private TiposABCDialog dialogoTiposABC;

                @Override
                public void run() {
                    LayoutInflater factory = getLayoutInflater();
                    TiposABCAdapter adapter = new TiposABCAdapter(Principal.this, factory, tiposABC);
                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
                            dialogoTiposABC.dismiss();

                            if (sesion.getPedirObservaciones()) {
                                new MaterialDialog.Builder( Principal.this )
                                        .title(R.string.observaciones)
                                        .cancelable(true)
                                        .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                        .positiveText(R.string.aceptar)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                CharSequence obs = dialog.getInputEditText().getText();
                                                procesarLecturaPin(operario, tiposABC.get(position).getId(), obs.toString());
                                            }
                                        }).show();
                            }
                            else
                            {
                                procesarLecturaPin(operario, tiposABC.get(position).getId(), "");
                            }

                        }
                    };

                    dialogoTiposABC = new TiposABCDialog(Principal.this,adapter,tiposABC,listener);
                    dialogoTiposABC.setTitle(getString(R.string.elegirTipoLectura));
                    dialogoTiposABC.show();
                }
            });
        } else {
            // No activado el pedirStatus
            if (sesion.getPedirObservaciones())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder( Principal.this )
                                .title(R.string.observaciones)
                                .cancelable(true)
                                .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                .positiveText(R.string.aceptar)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        CharSequence obs = dialog.getInputEditText().getText();
                                        procesarLecturaPin(operario, 0, obs.toString());
                                    }
                                }).show();
                    }
                });
            }
            else {
                procesarLecturaPin(operario, 0, "");
            }
        }
    }

    /**
     * PIN counterpart of the temperature overload of pedirTipoABC; the temperature becomes the
     * observations, joined with " - " to any typed text.
     */
    private void pedirTipoABCPin(final Operario operario, final String temp){
        CAD cad = new CAD(this, imei, user);
        final ArrayList<TipoABC> tiposABC;
        tiposABC = cad.getTiposABC();
        if (sesion.getPedirStatus() && tiposABC.size() > 1) {
            runOnUiThread(new Runnable() {
                private TiposABCDialog dialogoTiposABC;

                @Override
                public void run() {
                    LayoutInflater factory = getLayoutInflater();
                    TiposABCAdapter adapter = new TiposABCAdapter(Principal.this, factory, tiposABC);
                    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
                            dialogoTiposABC.dismiss();

                            if (sesion.getPedirObservaciones()) {
                                new MaterialDialog.Builder( Principal.this )
                                        .title(R.string.observaciones)
                                        .cancelable(true)
                                        .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                        .positiveText(R.string.aceptar)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                CharSequence obs = dialog.getInputEditText().getText();
                                                procesarLecturaPin(operario, tiposABC.get(position).getId(), temp + " - " + obs.toString());
                                            }
                                        }).show();
                            }
                            else
                            {
                                procesarLecturaPin(operario, tiposABC.get(position).getId(), temp);
                            }

                        }
                    };

                    dialogoTiposABC = new TiposABCDialog(Principal.this,adapter,tiposABC,listener);
                    dialogoTiposABC.setTitle(getString(R.string.elegirTipoLectura));
                    dialogoTiposABC.show();
                }
            });
        } else {
            // No activado el pedirStatus
            if (sesion.getPedirObservaciones())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder( Principal.this )
                                .title(R.string.observaciones)
                                .cancelable(true)
                                .input(getString(R.string.escribir_obs),null,(dialog, input) -> { })
                                .positiveText(R.string.aceptar)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        CharSequence obs = dialog.getInputEditText().getText();
                                        procesarLecturaPin(operario, 0, temp + " - " + obs.toString());
                                    }
                                }).show();
                    }
                });
            }
            else {
                procesarLecturaPin(operario, 0, temp);
            }
        }
    }

    /**
     * Builds the Lectura for a tag or a typed code, looks up its operario in the local database,
     * plays a sound and shows the result card. Only then does it start TareaLectura to send and
     * store the reading, so the card reflects the local lookup and not the server reply. UI
     * updates go through runOnUiThread because this method can run on NfcProcessThread.
     */
    private void procesarLectura(String uid, boolean manual, final long status, final String observaciones){

        final Lectura lec = new Lectura();
        final TextView mensaje = (TextView)findViewById(R.id.message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mensaje.setText(getString(R.string.espere) + ".\n" + getString(R.string.leyendo_etiqueta));
            }
        });

        // One instant is formatted twice with the same formatter, first in the device zone and
        // then after switching it to GMT; setting the zone first would make both strings GMT. For
        // example, 10:30:00 in a zone two hours ahead of GMT gives 08:30:00 in fechaGMT.
        Date fechaActual = new Date();

        String fechaLocal, fechaGMT;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fechaLocal = f.format(fechaActual);

        // getTimeZone falls back to GMT for an ID it does not recognise, so this yields GMT either
        // way.
        f.setTimeZone(TimeZone.getTimeZone("gmt"));
        fechaGMT = f.format(fechaActual);


        //Asignamos última localización
        Location loc = lastLocation;
        // -999 lies outside both valid ranges (±90 for latitude, ±180 for longitude), so it cannot
        // be mistaken for a real position.
        double latitud = -999;
        double longitud = -999;

        //Si localización no es nula asignamos latitud y longitud
        if (loc != null){
            latitud = loc.getLatitude();
            longitud = loc.getLongitude();
            LogUtils.d(TAG,"LAT" + latitud + "LON" + longitud);
        }
        else{
            //Si localización es nula, lat y lon quedan a -999
            LogUtils.d(TAG,"No se ha encontrado posición");
        }

        // A typed code is not a tag id: manual readings keep tag_id empty and carry the code in a
        // placeholder Operario, whose getDni() the lookup below passes on.
        if (manual)
            lec.setTag_id("");
        else
            lec.setTag_id(uid);

        if (manual){
            lec.setOperario(new Operario("", uid));
        }

        //Copiamos al objeto lectura los datos obtenidos del GPS
        lec.setFechaLocal(fechaLocal);
        lec.setFechaGMT(fechaGMT);
        lec.setLatitud(latitud);
        lec.setLongitud(longitud);
        lec.setUsuario(user);
        lec.setStatus(status);
        // Records whether the GPS provider is on at the moment of reading, regardless of whether
        // lastLocation holds a fix.
        lec.setIsGps(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        lec.setFiable(true);
        // Estado starts at -1. Here it changes only when the operario lookup fails, which sets -2,
        // and TareaLectura later overwrites it with the server's code.
        lec.setEstado(-1);
        lec.setManual(manual);
        lec.setObservaciones(observaciones);

        if( sesion.isClienteManual()){
            lec.setCliente( sesion.getClienteId() );
        } else
            lec.setCliente( -1 );

        CAD cad = new CAD(this, imei, user);
        Operario op;
        if (lec.isManual())
            op = cad.getOperario(lec.getOperario().getDni(), lec.isManual());
        else
            op = cad.getOperario(lec.getTag_id(), lec.isManual());

        // The sound reflects only the local lookup: the correct tone for a known operario, and the
        // error tone plus the placeholder id -1 otherwise.
        if (op != null) {
            //El operario existe en la BD
            playSound(idCorrecto);
            lec.setOperario(op);
        } else{
            //El operario no está en la BD, se asigna un operario ficticio (-1)
            lec.setOperario(new Operario(-1));
            lec.setEstado(-2);
            playSound(idError);
        }

        //Estado -3: se muestra el error de tipo 1
        if (lec.getEstado()==-3){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Mostramos el error en pantalla
                    mostrarTagError(lec.getHoraLocalSplit(), 1);
                }
            });

        } else if (lec.getEstado() == -2 || lec.getEstado() == -5 || lec.getOperario().getId() == -1){
            // Tag No asignada o tag leida en último minuto
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Mostramos el error en pantalla
                    mostrarTagError(lec.getHoraLocalSplit(), 0);
                }
            });
        } else if (lec.getEstado()==-1 || lec.getEstado()==0){
            //En cualquier otro caso se muestra el operario
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Mostramos el operario en pantalla
                    mostrarOperario(lec.getOperario(), lec.getHoraLocalSplit(), lec.getEstado()==0);
                }
            });
        }

        // Posted after the card, so the prompt returns to its idle message once the card is
        // queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mensaje.setText(R.string.leer_etiqueta);
            }
        });

        // The task gets this same Lectura object and changes its estado and operario from its
        // background thread.
        TareaLectura tarea = new TareaLectura(lec, imei);
        tarea.execute();
    }

    /**
     * Same build, show and send sequence as procesarLectura, but for the PIN path. The operario
     * comes from the PIN lookup instead of a tag, and the reading is always flagged manual with an
     * empty tag id. A null operario is replaced by the placeholder id -1, with estado -2 and the
     * error card.
     */
    private void procesarLecturaPin(final Operario oper, final long status, final String observaciones){

        final Lectura lec = new Lectura();
        final TextView mensaje = (TextView)findViewById(R.id.message);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mensaje.setText(getString(R.string.espere) + ".\n" + getString(R.string.leyendo_etiqueta));
            }
        });

        Date fechaActual = new Date();

        String fechaLocal, fechaGMT;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fechaLocal = f.format(fechaActual);

        f.setTimeZone(TimeZone.getTimeZone("gmt"));
        fechaGMT = f.format(fechaActual);


        //Asignamos última localización
        Location loc = lastLocation;
        double latitud = -999;
        double longitud = -999;

        //Si localización no es nula asignamos latitud y longitud
        if (loc != null){
            latitud = loc.getLatitude();
            longitud = loc.getLongitude();
            LogUtils.d(TAG,"LAT" + latitud + "LON" + longitud);
        }
        else{
            //Si localización es nula, lat y lon quedan a -999
            LogUtils.d(TAG,"No se ha encontrado posición");
        }

        lec.setTag_id("");
        lec.setOperario(oper);

        //Copiamos al objeto lectura los datos obtenidos del GPS
        lec.setFechaLocal(fechaLocal);
        lec.setFechaGMT(fechaGMT);
        lec.setLatitud(latitud);
        lec.setLongitud(longitud);
        lec.setUsuario(user);
        lec.setStatus(status);
        lec.setIsGps(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        lec.setFiable(true);
        lec.setEstado(-1);
        lec.setObservaciones(observaciones);
        lec.setManual(true);

        if( sesion.isClienteManual()){
            lec.setCliente( sesion.getClienteId() );
        } else
            lec.setCliente( -1 );

        if (oper != null) {
            //El operario existe en la BD
            playSound(idCorrecto);
            lec.setOperario(oper);
        } else{
            //El operario no está en la BD, se asigna un operario ficticio (-1)
            lec.setOperario(new Operario(-1));
            lec.setEstado(-2);
            playSound(idError);
        }

        //Estado -3: se muestra el error de tipo 1
        if (lec.getEstado()==-3){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Mostramos el error en pantalla
                    mostrarTagError(lec.getHoraLocalSplit(), 1);
                }
            });

        } else if (lec.getEstado() == -2 || lec.getEstado() == -5 || lec.getOperario().getId() == -1){
            // Tag No asignada o tag leida en último minuto
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Mostramos el error en pantalla
                    mostrarTagError(lec.getHoraLocalSplit(), 0);
                }
            });
        } else if (lec.getEstado()==-1 || lec.getEstado()==0){
            //En cualquier otro caso se muestra el operario
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //Mostramos el operario en pantalla
                    mostrarOperario(lec.getOperario(), lec.getHoraLocalSplit(), lec.getEstado()==0);
                }
            });
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mensaje.setText(R.string.leer_etiqueta);
            }
        });

        TareaLectura tarea = new TareaLectura(lec, imei);
        tarea.execute();
    }

    /**
     * Only a successful result from the PIN screen is handled. Its pin extra is looked up locally,
     * and the reading continues through the temperature dialog or goes straight to the type step,
     * depending on the session's temperature flag. A PIN that matches nobody leaves oper null,
     * which procesarLecturaPin turns into the error card.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FICHAJE_PIN && resultCode == RESULT_OK)
        {
            String pin = data.getStringExtra("pin");
            CAD cad = new CAD(this, imei, user);
            Operario oper = cad.getOperarioPin(pin);
            if (sesion.getPedirTemp()) pedirTemperaturaPin(oper); else pedirTipoABCPin(oper);
        }
    }


    /**
     * Handles one tag intent off the main thread. It converts the tag ID to hex and skips the tag
     * when it equals the most recent tag the database reports; otherwise it vibrates and starts
     * the dialog chain.
     */
    public class NfcProcessThread extends Thread {
        private Intent intent;

        public NfcProcessThread(Intent intent){
            this.intent = intent;
        }

        @Override
        public void run() {
            // A tag that arrives while another is being handled is discarded without any feedback.
            if (!procesando){
                procesando = true;
                try{
                    // EXTRA_TAG carries the Tag for NFC dispatch intents; any exception in this
                    // block is wrapped in a RuntimeException and thrown out of run().
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    byte[] tagId = tag.getId();
                    String tagUser = ByteArrayToHexString(tagId);

                    //Comprobar si la última lectura corresponde con la leida actualmente para evitar duplicados
                    CAD cad = new CAD(Principal.this, imei, user);
                    String ultimaCodigo = cad.getUltimaTagLeidaReciente();
                    // Compared in upper case, so a1 and A1 count as the same tag; a match shows a
                    // wait toast instead of recording.
                    if (!ultimaCodigo.toUpperCase().equals(tagUser.toUpperCase())){
                        LogUtils.d("NfcWrite","ID: " + tagUser);

                        Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

                        // Vibrate for 500 milliseconds
                        vibrator.vibrate(500);

                        // This thread only posts dialogs or calls procesarLectura directly. When
                        // no dialog is configured, the whole reading, including the local lookup,
                        // runs on this thread.
                        if (sesion.getPedirTemp()) pedirTemperatura(tagUser, false); else pedirTipoABC(tagUser, false);
                    } else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Principal.this, "Espere 1 minuto antes de volver a leer la misma tag", Toast.LENGTH_SHORT) .show();
                            }
                        });
                    }
                }
                catch(Exception e){
                    throw new RuntimeException(e);
                }
                finally {
                    // Cleared whatever happened, so a failed tag does not block later ones.
                    procesando = false;
                }
            }
        }

        /**
         * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xFF
         * before the shift treats the byte as unsigned: 0x9A is -102 as a Java byte, and -102 >> 4
         * would be negative, whereas 154 >> 4 is 9. For bytes 0x04 and 0x9A the result is 049A,
         * and an empty array gives an empty string.
         */
        String ByteArrayToHexString(byte [] byte_array_in)
        {
            String result="";
            String[] hex_character_lut = new String[]{"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F",};
            int high_nibble_index;
            int low_nibble_index;
            int i;
            for (i=0;i<byte_array_in.length;i++)
            {

                // first make sure its unsigned and then shift it into range
                high_nibble_index= (byte_array_in[i] &0xFF) >>4;
                result+=hex_character_lut[high_nibble_index&0xF];
                low_nibble_index= byte_array_in[i]&0x0F;
                result+=hex_character_lut[low_nibble_index&0xF];
            }
            return result;
        }
    }

    /**
     * Plays only when the sonidos preference is on. The arguments are full left and right volume,
     * priority 1, no loop (0) and normal rate (1).
     */
    private void playSound(int id){
        if (getSonidos())
            soundPool.play(id, 1, 1, 1, 0, 1);
    }


    /**
     * Reuses the operario card layout as an error card, with the photo, department and DNI hidden,
     * a warning icon, a message chosen by tipo and the time. Tipo 0 and 1 each set their own text
     * and size; any other value leaves the layout's name text. The card closes itself after 5
     * seconds, and because onTick is empty the 1-second interval does nothing.
     */
    private void mostrarTagError(String hora, int tipo){
        final Dialog alertDialog;

        alertDialog= new Dialog(this);
        // Quitar el título de la ventana
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Asociar el layout del diálogo
        alertDialog.setContentView(R.layout.activity_lectura);

        // A transparent window background lets the layout's own background define how the card
        // looks.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ImageView imgFoto = (ImageView)alertDialog.findViewById(R.id.ivFoto);
        final ImageView imgEstado = (ImageView)alertDialog.findViewById(R.id.ivEstado);
        final TextView tvDepartamento = (TextView)alertDialog.findViewById(R.id.tvDepartamento);
        final TextView tvDni = (TextView)alertDialog.findViewById(R.id.tvDni);
        final TextView tvNombre = (TextView)alertDialog.findViewById(R.id.tvNombre);
        final TextView tvHora = (TextView)alertDialog.findViewById(R.id.tvHora);

        imgFoto.setVisibility(View.GONE);
        imgEstado.setImageResource(R.drawable.ic_report_problem_black_24dp);
        tvDepartamento.setVisibility(View.GONE);
        tvDni.setVisibility(View.GONE);

        switch(tipo){
            case 0:
                tvNombre.setText(R.string.tag_noasignada);
                tvNombre.setTextSize(30);break;
            case 1:
                tvNombre.setText(R.string.treintasec);
                tvNombre.setTextSize(22);break;
        }

        tvHora.setText(hora);

        alertDialog.show();

        CountDownTimer cdt;
        cdt = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                alertDialog.dismiss();

            }

        };

        cdt.start();
    }

    /**
     * Shows the operario card for 3 seconds; with a null op only the empty layout appears. The
     * name line shows the name, or the DNI when the nombres preference is off. The photo is
     * decoded from Base64 only when the fotos preference is on, and null or the value "-3" falls
     * back to the generic image.
     */
    private void mostrarOperario(Operario op, String hora, boolean offline){
        final Dialog alertDialog;

        alertDialog= new Dialog(this);
        // Quitar el título de la ventana
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Asociar el layout del diálogo
        alertDialog.setContentView(R.layout.activity_lectura);

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ImageView imgFoto = (ImageView)alertDialog.findViewById(R.id.ivFoto);
        final ImageView imgEstado = (ImageView)alertDialog.findViewById(R.id.ivEstado);
        final TextView tvDepartamento = (TextView)alertDialog.findViewById(R.id.tvDepartamento);
        final TextView tvNombre = (TextView)alertDialog.findViewById(R.id.tvNombre);
        final TextView tvDni = (TextView)alertDialog.findViewById(R.id.tvDni);
        final TextView tvHora = (TextView)alertDialog.findViewById(R.id.tvHora);

        if (op != null){
            //Mostrar datos recibidos del operario
            imgEstado.setImageResource(R.drawable.ic_check_circle_black_24dp);
            // null, an empty string and "0" all count as no department.
            if(op.getDepartamento() == null || op.getDepartamento().equals("") || op.getDepartamento().equals("0") )
                tvDepartamento.setText(R.string.sin_departamento);
            else
                tvDepartamento.setText(op.getDepartamento());

            if (getMostrarNombres()){
                tvNombre.setText(op.getNombre());
            }else{
                tvNombre.setText(op.getDni());
            }

            tvDni.setText(op.getDni());
            tvHora.setText(hora);

            // With photos off, the view is INVISIBLE rather than GONE, so it keeps its space in
            // the card.
            if (getDescargaImagenes()){
                if (op.getFoto() == null){
                    imgFoto.setImageResource(R.drawable.foto_generica);
                }
                else{
                    if (op.getFoto().equals("-3")){
                        imgFoto.setImageResource(R.drawable.foto_generica);
                    } else
                        imgFoto.setImageBitmap(decodeBase64(op.getFoto()));
                }
            } else imgFoto.setVisibility(View.INVISIBLE);
        }

        alertDialog.show();

        CountDownTimer cdt;
        cdt = new CountDownTimer(3000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                //no hace nada

            }

            @Override
            public void onFinish() {
                alertDialog.dismiss();

            }

        };

        cdt.start();
    }

    //Descargar todos los operarios del cliente
    class TareaRefresh extends AsyncTask<String, Void, Integer> {

        /**
         * Runs on a worker thread with the user passed to execute; the integer from getOperarios
         * becomes the error code read in onPostExecute.
         */
        @Override
        protected Integer doInBackground(String... params) {

            String user = params[0];
            return new WebService(Principal.this).getOperarios(user, getDescargaImagenes(), null);
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate wait dialog shown on the main thread before the download starts;
            // onPostExecute dismisses it.
            dialogoWait = ProgressDialog.show(Principal.this, getString(R.string.espere),
                    getString(R.string.contactando), true);
            dialogoWait.setCancelable(true);

            //Cancelar la operación
            dialogoWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    onCancelled();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(Integer error) {
            // Dismissed first, so an error alert, if any, replaces the wait dialog.
            dialogoWait.dismiss();

            // 0 means success and shows nothing. -1, -2 and -3 map to the connection, not-received
            // and no-operarios messages, and any other nonzero code shows the error dialog with an
            // empty message.
            if (error != 0){
                String mensaje = "";
                switch(error){
                    case -1:mensaje = getString(R.string.error_conexion);break;
                    case -2:mensaje = getString(R.string.error_operarios_norecibidos);break;
                    case -3:mensaje = getString(R.string.error_nohay_operarios);break;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(Principal.this);
                builder.setMessage(mensaje)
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

        @Override
        protected void onCancelled() {

        }
    }


    //Realiza la lectura y envío al servidor de pedir operario
    class TareaLectura extends AsyncTask<String, Void, String> {
        private WebService ws = new WebService(Principal.this);
        private Lectura lectura;
        private Operario op;
        private String imei;
        TextView mensaje;

        /**
         * Takes the Lectura already shown on screen; the task later updates that same object.
         */
        public TareaLectura(Lectura lectura, String imei) {
            this.lectura = lectura;
            this.imei = imei;

            mensaje = (TextView)findViewById(R.id.message);
        }

        /**
         * Sends the reading, writes the server's estado and any returned operario id and name into
         * it, then stores it locally. A reply with more than one element is expected to have at
         * least three, because indexes 1 and 2 are both read; empty strings leave the local values
         * unchanged. For example, a reply of 0, 125 and N sets estado 0, id 125 and name N.
         */
        @Override
        protected String doInBackground(String... arg0) {
            String imei = this.imei;
            String user = Principal.this.user;
            CAD cad = new CAD(Principal.this, imei, user);

            String[] datos = ws.readTag(lectura, Principal.this.user, Principal.this.getDescargaImagenes(), lectura.isManual());

            //Añadimos a la lectura el resultado (valor 0 en caso de fichar correctamente y valores distintos si ha ocurrido un error)
            lectura.setEstado(Integer.parseInt(datos[0]));

            if (datos.length > 1){
                if (!datos[1].equals("")) lectura.getOperario().setId(Long.parseLong(datos[1]));
                if (!datos[2].equals("")) lectura.getOperario().setNombre(datos[2]);

            }

            // The local save's result replaces estado only when it is -3 or -5; any other result
            // leaves the server's code in place.
            int ret = (int) cad.guardaLectura(lectura);

            if (ret == -3 || ret == -5){
                lectura.setEstado(ret);
            }


            return datos[0];
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... item) {
        }

        @Override
        protected void onPostExecute(String mensaje) {
        }
    }


    /**
     * Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray returns
     * null when the bytes are not an image.
     */
    public static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    /**
     * Opens the PIN screen with imei and user and waits for its result under FICHAJE_PIN. The
     * public method taking a View is the form Android requires for a click handler declared in a
     * layout.
     */
    public void iniciarFichajePin(View view){
        Intent intent = new Intent(Principal.this, Fichaje_Pin.class);
        intent.putExtra("imei", imei);
        intent.putExtra("user", user);
        startActivityForResult(intent,FICHAJE_PIN);
    }

    /**
     * Asks for an operario code and checks it against the local database. On confirmation it
     * starts pedirTipoABC with the code and manual set to true, without the temperature dialog
     * that tag and PIN readings can show. An unknown code only shows an alert, and the entry
     * dialog stays open for another try.
     */
    public void fichajeManual(){
        final Dialog alertDialog;

        alertDialog= new Dialog(this);
        // Quitar el título de la ventana
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Asociar el layout del diálogo
        alertDialog.setContentView(R.layout.dialog_fichajemanual);

        alertDialog.show();

        final EditText editTextRef = (EditText) alertDialog.findViewById(R.id.lec_manual_et);

        TextView bAceptar = (TextView) alertDialog.findViewById(R.id.dialog_accionBT);

        TextView bCancelar = (TextView) alertDialog.findViewById(R.id.dialog_cancelarBT);
        bCancelar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

            }

        });

        bAceptar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String referencia = editTextRef.getText().toString();

                Operario oper = null;

                CAD cad = new CAD(Principal.this, imei, user);
                // The true flag selects the manual-code lookup, the same call procesarLectura
                // makes for typed readings.
                oper = cad.getOperario(referencia, true);

                if (oper != null){
                    AlertDialog.Builder confirmacion = new AlertDialog.Builder(Principal.this);
                    confirmacion.setIcon(android.R.drawable.ic_dialog_alert);
                    confirmacion.setTitle("Confirmar fichaje");
                    confirmacion.setMessage("¿Estás seguro de que quieres introducir un fichaje manual para el operario " + referencia + "?");
                    confirmacion.setPositiveButton("Si", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            alertDialog.dismiss();
                            // Called on the main thread here, so the runOnUiThread posts inside
                            // pedirTipoABC run immediately.
                            pedirTipoABC(referencia, true);
                        }
                    });

                    confirmacion.setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                            dialog.dismiss();
                        }
                    });

                    confirmacion.show();

                } else{
                    //Alerta para informar de que el operario no existe con ese cod
                    AlertDialog.Builder a = new AlertDialog.Builder(Principal.this);
                    a.setIcon(android.R.drawable.ic_dialog_alert);
                    a.setTitle("Operario desconocido");
                    a.setMessage("No existe ningún operario con el código " + referencia);
                    a.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    a.show();
                }
            }

        });

    }

    /**
     * Only devices with no adapter get this alert. An adapter that is present but switched off is
     * not reported here; onResume simply skips dispatch for it.
     */
    public void compruebaNFC(){
        if (nfcAdapter == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder( Principal.this);
                    builder.setMessage(R.string.no_nfc_error)
                            .setTitle(R.string.no_nfc)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setCancelable( false )
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            });
        }
    }

    /**
     * Reads from the private Preferencias store, which is separate from the default preferences
     * behind the static getters. The PIN button is made visible on every call, whatever those
     * values are.
     */
    public void loadPreferences(){
        SharedPreferences sp = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        novedadesActivo = sp.getBoolean("novedades", false);
        tLicencia = Sesion.GetInstance(this).getTLicencia();
        pedirTemp = sp.getBoolean("temp",false);
        //Activar botón de fichaje por PIN
        btFicharPin.setVisibility(View.VISIBLE);
    }

    /**
     * Static getters over the default preferences: fotos and sonidos default to false, and nombres
     * defaults to true. They throw NullPointerException if called before any onCreate has set
     * preferences.
     */
    public static boolean getDescargaImagenes(){
        return preferences.getBoolean("fotos", false);
    }

    public static boolean getSonidos(){
        return preferences.getBoolean("sonidos", false);
    }

    public static boolean getMostrarNombres() { return preferences.getBoolean("nombres",true); }

}
