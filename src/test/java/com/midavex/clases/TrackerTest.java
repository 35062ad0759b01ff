package com.midavex.clases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.nfc.NuevaIncidencia;
import com.midavex.nfc.Principal;
import com.midavex.nfc.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.SoapServiceStandIn;

/** The Tracker that Principal starts syncs every minute and filters and sends location fixes. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
    private Application app;
    private Sesion sesion;
    private Principal principal;
    private CAD cad;
    private Tracker tracker;

    @Before
    public void preparar() throws Exception {
        sesion = Pruebas.conectado("admin", "admin123");
        app = RuntimeEnvironment.getApplication();
        cad = new CAD(app, "", "admin");
        Intent i = new Intent(app, Principal.class).putExtra("imei", "").putExtra("user", "admin").putExtra("crear", 1);
        principal = Robolectric.buildActivity(Principal.class, i).setup().get();
    }

    /** The Tracker's timer thread would go on into later tests: it is stopped here. */
    @After
    public void parar() throws Exception {
        // tracker stays null in tests that never call arrancar, and then there is no timer to
        // stop.
        if (tracker == null) return;
        Field f = Tracker.class.getDeclaredField("timer");
        f.setAccessible(true);
        ((Timer) f.get(tracker)).cancel();
    }

    /** The service as Principal starts it. */
    private Tracker arrancar() {
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(Tracker.class.getName(), servicio.getComponent().getClassName());
        // Create, then one start command with no flags and start id 1, as the system would deliver
        // it.
        tracker = Robolectric.buildService(Tracker.class, servicio).create().startCommand(0, 1).get();
        return tracker;
    }

    /**
     * Same pattern and zone as the ultFecha the service sends, so plain string comparison orders
     * the two in time.
     */
    private static String gmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static Lectura lectura(String tag) {
        // The third date is the one sent as fhGMT, as the first test checks.
        Lectura l = new Lectura(tag, "2026-01-01 10:00:00", "2026-01-01 09:00:00", 40.4, -3.7, "admin", 0, true, true);
        l.setOperario(new Operario(-1L));
        l.setEstado(-1);
        return l;
    }

    @Test
    public void cadaMinutoPideOperariosReenviaPendientesYEnviaIncidencias() throws Exception {
        cad.guardaLectura(lectura("04A1B2C3D4E5F6"));
        cad.guardaLectura(lectura("04FFFFFFFFFFFF"));
        cad.guardaIncidencia(new IncidenciaProducida(1, "Puerta rota", "2026-01-01 10:00:00", "2026-01-01 09:00:00",
                40.4, -3.7, "admin", null, "04A1B2C3D4E5F6"), true);
        String antes = gmt();
        arrancar();
        String despues = gmt();
        Pruebas.esperar(() -> cad.count("Incidencias_Producidas WHERE estado = 1") == 1);

        // Operators changed since the service started (GMT), not the full list of the login.
        List<Map<String, String>> ops = SoapServiceStandIn.received("getOperariosAppV2");
        assertEquals(2, ops.size());
        String desde = ops.get(1).get("ultFecha");
        assertNotNull(desde);
        // The date falls between the two times taken around the start, so it was taken at
        // start-up, not at login.
        assertTrue(desde, desde.compareTo(antes) >= 0 && desde.compareTo(despues) <= 0);

        // Both pending readings are re-sent; only the one the service accepted ("0") stops being pending.
        List<Map<String, String>> lecturas = SoapServiceStandIn.received("readTagV3");
        assertEquals(2, lecturas.size());
        assertEquals("04A1B2C3D4E5F6", lecturas.get(0).get("tag"));
        assertEquals("2026-01-01 09:00:00", lecturas.get(0).get("fhGMT"));
        List<Lectura> pendientes = cad.getLecturasPendientes("admin");
        assertEquals(1, pendientes.size());
        assertEquals("04FFFFFFFFFFFF", pendientes.get(0).getTag_id());

        List<Map<String, String>> incidencias = SoapServiceStandIn.received("sendIncidentNew");
        assertEquals(1, incidencias.size());
        assertEquals("Puerta rota", incidencias.get(0).get("descripcion"));
        assertEquals("admin", incidencias.get(0).get("user"));
    }

    /** Without an answer the next request asks again from the same moment: nothing changed meanwhile is lost. */
    @Test
    public void sinRespuestaLaFechaDeOperariosNoAvanza() throws Exception {
        arrancar();
        String despues = gmt();
        // Stops the timer so only the two runs below call the service.
        parar();
        // Over a second passes, so a date taken now would differ at the format's one-second
        // resolution and compare later than despues.
        Thread.sleep(1100);
        sesion.setServer("nadie.invalid");
        tracker.new TareaLecturas().run();
        sesion.setServer("soap-server.example");
        tracker.new TareaLecturas().run();
        String desde = SoapServiceStandIn.received("getOperariosAppV2").get(1).get("ultFecha");
        assertTrue(desde, desde.compareTo(despues) <= 0);
    }

    /** Stopped, even after a start without location permission, the service syncs no more. */
    @Test
    public void alPararseDejaDeSincronizar() throws Exception {
        ServiceController<Tracker> c = Robolectric.buildService(Tracker.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Granted only after the start, so the service began without location permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        c.destroy();
        Thread.sleep(1500);
        // Only the login's request was recorded: the service sent none of its own.
        assertEquals(1, SoapServiceStandIn.received("getOperariosAppV2").size());
    }

    private static Location fix(double lat, float precision, long t) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-3.7);
        l.setAccuracy(precision);
        l.setTime(t);
        return l;
    }

    @Test
    public void soloLasPosicionesFiablesSeEnvianYQuedanComoUltima() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A distancia of 10 is the minimum move that the 8 m fix below falls short of.
        app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit().putInt("distancia", 10).commit();
        arrancar();
        long t = System.currentTimeMillis();
        // This fix goes through the location manager, so it reaches the service only if it
        // registered for updates once the permission was granted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(40.4, 10, t));
        shadowOf(Looper.getMainLooper()).idle();

        tracker.onLocationChanged(fix(0.0, 10, t + 1000000000L)); // zero coordinate (at a slow speed)
        tracker.onLocationChanged(fix(40.41, 60, t + 100000));    // accuracy over 50 m
        tracker.onLocationChanged(fix(40.4003, 40, t + 100000));  // ~33 m moved, accuracy 40 m
        tracker.onLocationChanged(fix(40.40007, 5, t + 100000));  // ~8 m moved, under distancia
        // Worked speeds for the last two: 0.1 degrees of latitude is about 11 km, over 10 s about
        // 1100 m/s; 0.01 degrees is about 1.1 km, over 100 s about 11 m/s.
        tracker.onLocationChanged(fix(40.5, 10, t + 10000));      // ~11 km in 10 s
        tracker.onLocationChanged(fix(40.41, 10, t + 100000));    // ~1.1 km in 100 s: good

        List<String> enviadas = new ArrayList<>();
        for (Map<String, String> p : SoapServiceStandIn.received("sendPositionNew")) {
            enviadas.add(p.get("latitud"));
            assertEquals("admin", p.get("user"));
            // Every sent position has accuracy 10, so none of the 60 m, 40 m or 5 m fixes was
            // sent.
            assertEquals("10.0", p.get("precision"));
        }
        assertEquals(List.of("40.4", "40.41"), enviadas);

        // The accepted fix is Principal's last position: a new incident carries it.
        shadowOf(principal).clickMenuItem(R.id.newIncident);
        Intent incidencia = Pruebas.siguiente(principal);
        assertEquals(NuevaIncidencia.class.getName(), incidencia.getComponent().getClassName());
        assertEquals(40.41, ((Location) incidencia.getParcelableExtra("posicion")).getLatitude(), 0);
    }
}
