/*
 * Runs as a started foreground service that tracks position and keeps data in sync with the web
 * service. Each start reads imei and user from the intent, or from saved prefs when the system
 * restarts it with a null intent, shows the notification and registers for GPS and network updates
 * at the user's interval and distance. Each update passes the filters in doWorkWithNewLocation
 * before it becomes lastLocation, goes to Principal and is sent by a background task. Separately,
 * a Timer set up in onCreate fetches operators changed since ultAct every 60 seconds and sends
 * stored readings and incidents through CAD.
 */
package com.midavex.clases;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.midavex.auxlib.CAD;
import com.midavex.auxlib.LogUtils;
import com.midavex.auxlib.WebService;
import com.midavex.nfc.Principal;
import com.midavex.nfc.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class Tracker extends Service implements LocationListener {
    private LocationManager lm;
    private String imei;
    private String user;
    /**
     * Minutes between location updates; converted to milliseconds when requesting them.
     */
    private int tiempo;
    /**
     * Minimum movement in metres, used both for the update requests and to drop fixes too close to
     * the last one.
     */
    private int distancia;
    /**
     * GMT "yyyy-MM-dd HH:mm:ss" time from which getOperarios asks for changes; starts at service
     * creation and moves on after each answered sync.
     */
    private String ultAct;
    private Timer timer;
    /**
     * Last accepted fix, the reference every new fix is compared against.
     */
    private Location lastLocation;
    private final int DELAY_ENVIO = 60000;

    @Override
    public void onCreate() {
        // Establecemos timer para la sincronización.
        Date d = new Date();
        SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Ponemos la hora en GMT.
        TimeZone HOUR_TIME_ZONE = TimeZone.getTimeZone("gmt");

        HOUR_FORMAT.setTimeZone(HOUR_TIME_ZONE);
        ultAct = HOUR_FORMAT.format(d);

        timer = new Timer();
        TareaLecturas taskLecturas = new TareaLecturas();
        timer.schedule(taskLecturas, 1000, DELAY_ENVIO); // Ejecutar la tarea cada 60 seg. con un retraso inicial de 1 segundo.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SharedPreferences prefs = getSharedPreferences("TrackerPrefs",
                Context.MODE_PRIVATE);
        final SharedPreferences prefsPreferencias = getSharedPreferences("Preferencias",
                Context.MODE_PRIVATE);

        // Defaults are 10 minutes and 50 metres, e.g. 10 * 60 * 1000 = 600000 ms minimum interval.
        tiempo = prefsPreferencias.getInt("tiempo", 10);
        distancia = prefsPreferencias.getInt("distancia", 50);

        // A sticky service restarted by the system gets a null intent, so the values saved on the
        // last explicit start are reused.
        if (intent != null) {
            imei = intent.getStringExtra("imei");
            user = intent.getStringExtra("user");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("imei", imei);
            editor.putString("user", user);
            // Apply the edits!
            editor.commit();
        } else {
            imei = prefs.getString("imei", "");
            user = prefs.getString("user", "");
        }
        // Goes to the foreground once imei and user are known, so the notification opens the main
        // screen with them.
        mostrarNotificacion();

        // Without either location permission the start ends here: the service stays in the
        // foreground and the timer keeps syncing, but no updates are requested and lm stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return START_STICKY;
            }
        }

        // If a request throws, for instance on a missing provider, it is only logged; lm is
        // assigned before the requests, so the last-known lookup below still runs.
        try {
            lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, (tiempo * 60 * 1000),
                    distancia, this);
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (tiempo * 60 * 1000),
                    distancia, this);
        } catch (Exception e) {
            LogUtils.e("Error", "Error creating location service: " + e.getMessage());
        }

        // Only the GPS provider's last fix seeds lastLocation; it is shown in Principal but not
        // sent to the server.
        lastLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (lastLocation != null) {
            LogUtils.d("GPS", "Hay última localización");
            Principal.actualizaPosicion(lastLocation);
        } else {
            LogUtils.d("GPS", "No hay última localización");
        }

        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        doWorkWithNewLocation(location);
    }

    /**
     * Checks run in order and the first match logs and drops the fix: a latitude or longitude of
     * exactly 0, accuracy worse than 50 m, accuracy larger than the distance from lastLocation,
     * movement under distancia metres, or a speed above 120 m/s. With no lastLocation yet only the
     * first two checks apply.
     */
    public void doWorkWithNewLocation (Location location) {
        //Lets filter out the bad locations
        if (location != null && (location.getLatitude() == 0.0 || location.getLongitude() == 0.0)) {
            LogUtils.d("Location", "A wrong location was received, 0.0 latitude and 0.0 longitude... ");
        }
        else if (location != null && location.getAccuracy() > 50) {
            LogUtils.d("Location", String.format("A weak location was received, lots of inaccuracy... (%f is more then max %f)", location.getAccuracy(), 50.0));
        }
        else if (location != null && lastLocation != null && location.getAccuracy() > lastLocation.distanceTo(location)) {
            LogUtils.d("Location", String.format("A weak location was received, not quite clear from the previous waypoint... (%f more then max %f)", location.getAccuracy(), lastLocation.distanceTo(location)));
        }
        else if (location != null && lastLocation != null && lastLocation.distanceTo(location) < distancia) {
            LogUtils.d("Location", String.format("A weak location was received, not quite clear from the previous waypoint... (%f more then max %f)", location.getAccuracy(), lastLocation.distanceTo(location)));
        } else if (location != null && lastLocation != null && (location.distanceTo(lastLocation) / ((location.getTime() - lastLocation.getTime()) / 1000)) > 120) {
            // Speed is metres over whole seconds, since the millisecond gap is divided as a long:
            // 1500 m over 10000 ms gives 1500 / 10 = 150 m/s, which is dropped; a gap under one
            // second divides by 0 as a float, giving Infinity, so that fix is dropped too.
            LogUtils.d("Location", "A strange location was received, a really high speed of " + (location.distanceTo(lastLocation) / ((location.getTime() - lastLocation.getTime()) / 1000)) + " m/s, prob wrong...");
        } else {
            // An accepted fix becomes the new reference, is pushed to the screen, and is sent on a
            // worker thread so the network call stays off the main thread.
            lastLocation = location;
            Principal.actualizaPosicion(lastLocation);
            new TareaEnviarPosicion().execute(lastLocation);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sync stops with the service; onCreate schedules it again.
        timer.cancel();
        // Updates are only removed while a location permission is held, and only if they were
        // requested: lm is set once a start found a permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow+
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (lm != null) lm.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    // Mostrar la notificación del servicio en primer plano.
    public void mostrarNotificacion() {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras, so a tap always carries the latest user and imei; FLAG_IMMUTABLE is required
        // when targeting Android 12 and later.
        Intent resultIntent = new Intent(this, Principal.class);
        resultIntent.putExtra("user", user);
        resultIntent.putExtra("imei", imei);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder;
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        String NOTIFICATION_CHANNEL_ID = "VIGFIC";
        // Android O and later need a channel before posting; creating one with an existing id
        // reuses that channel rather than adding another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Vigilant Fichador", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Toque aquí para volver a la aplicación.");
            notificationChannel.enableLights(false);
            mNotifyMgr.createNotificationChannel(notificationChannel);

            // Both branches post the same notification under id 1 and differ only in the channel
            // id.
            startForeground(1, mBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false)
                    .setContentTitle("Vigilant Fichador")
                    .setContentText("Toque aquí para volver a la aplicación.")
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .build());
        } else {
            startForeground(1, mBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(false)
                    .setContentTitle("Vigilant Fichador")
                    .setContentText("Toque aquí para volver a la aplicación.")
                    .build());
        }
    }

    // TAREAS LANZADAS DESDE EL TRACKER
    // Task
    class TareaLecturas extends TimerTask {
        /**
         * Runs on the Timer's own thread, so the blocking web calls happen here; operators are
         * refreshed first, then readings and incidents are sent.
         */
        @Override
        public void run() {
            final WebService ws = new WebService(Tracker.this);
            LogUtils.i("ActualizaOperarios", "Actualizando operarios");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Tracker.this);
            // Taken before the request, so an operator changed while it runs comes in the next one.
            // The bound moves only when the service answered (0, or -3 for no changes).
            Date d = new Date();
            int res = ws.getOperarios(user, prefs.getBoolean("fotos", false), ultAct);
            SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Ponemos la hora en GMT.
            TimeZone HOUR_TIME_ZONE = TimeZone.getTimeZone("gmt");
            HOUR_FORMAT.setTimeZone(HOUR_TIME_ZONE);
            if (res == 0 || res == -3) ultAct = HOUR_FORMAT.format(d);
            LogUtils.i("ActualizaOperarios", "Actualizados");

            LogUtils.i("EnviaLecturas", "Enviando Lecturas");
            // A new CAD is built on each run with the current imei and user, so it picks up values
            // from the latest start.
            final CAD cad = new CAD(Tracker.this, imei, user);
            cad.recorreLecturas(ws); // Envía las lecturas guardadas.
            cad.recorreIncidenciasProducidas(); // Envía las incidencias producidas.
            LogUtils.i("EnviaLecturas", "Lecturas enviadas");
        }
    }

    // Task
    class TareaEnviarPosicion extends AsyncTask<Location, Void, Void> {
        /**
         * Sends one accepted fix to the server; only doInBackground does any work.
         */
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Location... params) {
            final WebService ws = new WebService(getApplicationContext());
            // This formatter has no time zone set, so the fix time is written in the device's
            // default zone, unlike ultAct, which is in GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Only the first location passed to execute is used.
            String fechaTrabajo =  sdf.format(new Date(params[0].getTime()));
            ws.enviarPosicion(user, params[0].getLatitude(), params[0].getLongitude(), params[0].getAccuracy(), fechaTrabajo);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
        }
    }
}
