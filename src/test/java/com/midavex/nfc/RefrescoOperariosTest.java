/*
 * Robolectric tests of the refresh-operators menu action of Principal. preparar() logs in as admin
 * before each test and keeps the Sesion, so a test can repoint its server and serial afterwards.
 * refrescar() clicks the menu item, runs what that queued on the main looper and returns the
 * message of the last alert, or null when none replaced the progress dialog. One test checks that
 * the local operator list ends up matching the service after a full fetch. The other expects a
 * distinct error for an unreachable host, a nil list and an empty one.
 */
package com.midavex.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.midavex.Pruebas;
import com.midavex.auxlib.CAD;
import com.midavex.auxlib.Sesion;
import com.midavex.auxlib.WebService;
import com.midavex.clases.Operario;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SoapServiceStandIn;

/** Menu Refresh operators reloads them all from the service; its errors are shown. */
@RunWith(RobolectricTestRunner.class)
public class RefrescoOperariosTest {
    /**
     * Kept past preparar so muestraLosErrores can change server and serial on the already
     * logged-in Principal.
     */
    private Sesion sesion;
    private Principal p;

    @Before
    public void preparar() throws Exception {
        sesion = Pruebas.configurado();
        EnPrincipal.dispositivo();
        p = EnPrincipal.abrir("admin", "admin123").get();
    }

    /**
     * Seeds a difference on both sides: an operator that only the service has, and one that only
     * the local database has.
     */
    @Test
    public void traeTodosLosOperariosDelServicio() {
        // Another device registers an operator at the service.
        assertTrue(new WebService(p).crearOperario(new Operario(0, "Diego Núñez Vila", "56789012B", "1", "-3", null), "admin") > 0);
        // One the service no longer has goes.
        CAD cad = new CAD(p, "", "admin");
        // Id 9 and this serial are stored only locally, so their absence after the refresh shows
        // the local list is replaced, not merged.
        cad.guardaOperario(new Operario(9, "Zoe De Baja", "99999999R", "1", "-3", null));
        // Null means the last dialog is still the progress dialog, so no error alert came up.
        assertNull(refrescar());
        List<Map<String, String>> llamadas = SoapServiceStandIn.received("getOperariosAppV2");
        // A missing ultFecha asks for every operator; SoapServiceStandIn applies its date filter
        // only when ultFecha is non-null.
        assertNull(llamadas.get(llamadas.size() - 1).get("ultFecha"));
        // The test expects this count to equal the service's operators for this database,
        // including the one just created.
        assertEquals(4, cad.getOperarios().size());
        assertNull(cad.getOperario("99999999R", true));
        assertEquals("Diego Núñez Vila", cad.getOperario("56789012B", true).getNombre());
    }

    /**
     * Three failures run in sequence on the same Principal; refrescar resets the shadow alerts
     * each time, so one case's alert cannot answer the next.
     */
    @Test
    public void muestraLosErrores() throws Exception {
        // The .invalid top-level domain is reserved never to resolve, so the call fails before any
        // SOAP exchange.
        sesion.setServer("nadie.invalid");
        assertEquals(p.getString(R.string.error_conexion), refrescar());

        // A service that answers with no list (nil).
        HttpsServer nulo = servicioSinLista();
        try {
            // The port is the ephemeral one the server was given.
            sesion.setServer("localhost:" + nulo.getAddress().getPort());
            assertEquals(p.getString(R.string.error_operarios_norecibidos), refrescar());
        } finally {
            // Stopped in finally so the server's port and thread are released even when the
            // assertion fails.
            nulo.stop(0);
        }

        // A database with no operators.
        sesion.setServer("soap-server.example");
        sesion.setNserie("vacia");
        assertEquals(p.getString(R.string.error_nohay_operarios), refrescar());
    }

    /** Menu Refresh operators; the message of the alert it leaves, or null. */
    private String refrescar() {
        // Without this reset, getLatestAlertDialog could return an alert from an earlier call.
        ShadowAlertDialog.reset();
        shadowOf(p).clickMenuItem(R.id.actualizarOperarios);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so a progress dialog as the latest one is read as
        // success.
        if (error instanceof ProgressDialog) return null;
        // Every error alert is expected to carry the generic error title.
        assertEquals(p.getString(R.string.error), shadowOf(error).getTitle());
        return String.valueOf(shadowOf(error).getMessage());
    }

    /** An HTTPS server with the stand-in's certificate that answers every call with a nil return. */
    private static HttpsServer servicioSinLista() throws Exception {
        // The password default matches SoapServiceStandIn's. standin.keystore has no default here,
        // so it must be set.
        char[] clave = System.getProperty("standin.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random source select the defaults; the server needs only its
        // key.
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, bound to loopback only.
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // SoapSerializationEnvelope.read takes the first child of the body's first element, here
        // return with xsi:nil, and turns it into a null response.
        byte[] nil = ("<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:i=\"http://www.w3.org/2001/"
                + "XMLSchema-instance\"><e:Body><r><return i:nil=\"true\"/></r></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8);
        s.createContext("/", x -> {
            // The request is read in full before the reply is sent.
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, nil.length);
            x.getResponseBody().write(nil);
            x.close();
        });
        s.start();
        return s;
    }
}
