// Stands in for the company's SOAP service (namespace urn:vigilantnfc_ch, /vignfc-service/vigilant-ch/v1/servicio.php)
// and its logo files (/data/<serial>/<delegation>/logo.jpg): an HTTPS server on port 443 whose answers are computed
// from the seed file (stubs/standin-seed.txt, columns described there) and what it received since the last reset.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Tests call start() once (later calls do nothing), reset() between tests, and read what came in with
 * received(op). System properties: standin.keystore (PKCS12, default
 * target/standin/keystore.p12), standin.password (default changeit), standin.seed (default
 * stubs/standin-seed.txt).
 */
public final class SoapServiceStandIn {
    private static final String PATH = "/vignfc-service/vigilant-ch/v1/servicio.php";
    private static final String NS = "urn:vigilantnfc_ch";
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final Map<String, List<String[]>> data = new HashMap<>();
    private static final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private static HttpsServer server;

    private SoapServiceStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        reset();
        char[] pw = System.getProperty("standin.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/keystore.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext(PATH, SoapServiceStandIn::soap);
        s.createContext("/data/", SoapServiceStandIn::logo);
        s.start();
        server = s;
        System.out.println("standin: listening on https://soap-server.example" + PATH);
    }

    /** Back to the seed file's data; forgets what was received. */
    public static synchronized void reset() {
        data.clear();
        received.clear();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.seed", "stubs/standin-seed.txt")))) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                rows(f[0]).add(Arrays.copyOfRange(f, 1, f.length));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The parameters of each call of operation op since the last reset, oldest first (nil as null). */
    public static synchronized List<Map<String, String>> received(String op) {
        return new ArrayList<>(received.getOrDefault(op, Collections.emptyList()));
    }

    private static void soap(HttpExchange x) throws IOException {
        String reply;
        int code = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element call = children((Element) f.newDocumentBuilder().parse(x.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0)).get(0);
            Map<String, String> p = new LinkedHashMap<>();
            for (Element e : children(call))
                p.put(e.getLocalName(), "true".equals(e.getAttributeNS(XSI, "nil")) ? null : e.getTextContent());
            String op = call.getLocalName();
            reply = "<ns1:" + op + "Response xmlns:ns1=\"" + NS + "\">" + ret(answer(op, p)) + "</ns1:" + op + "Response>";
        } catch (Exception e) {
            code = 500;
            reply = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></SOAP-ENV:Fault>";
        }
        send(x, code, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope"
                + " xmlns:SOAP-ENV=\"" + ENV + "\" xmlns:SOAP-ENC=\"" + ENC + "\" xmlns:xsi=\"" + XSI
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" SOAP-ENV:encodingStyle=\"" + ENC
                + "\"><SOAP-ENV:Body>" + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    /** A String is a scalar reply; a list is an array of structs, each given as name, value, name, value... */
    private static synchronized Object answer(String op, Map<String, String> p) {
        received.computeIfAbsent(op, k -> new ArrayList<>()).add(Collections.unmodifiableMap(p));
        Object r = dispatch(op, p, p.get("bd"));
        StringBuilder line = new StringBuilder("standin: ").append(op);
        p.forEach((k, v) -> line.append(' ').append(k).append('=').append(v != null && v.length() > 40 ? v.substring(0, 37) + "..." : v));
        System.out.println(line.append(" -> ").append(r instanceof List ? ((List<?>) r).size() + " items" : r));
        return r;
    }

    private static Object dispatch(String op, Map<String, String> p, String bd) {
        switch (op) {
            case "doLoginAndroidID": {
                if (find(rows("bd"), 0, bd) == null) return "-3";
                String[] u = null;
                for (String[] r : rows("user", bd))
                    if (r[1].equals(p.get("user")) && r[2].equals(p.get("password"))) u = r;
                if (u == null) return "-2";
                boolean device = false;
                for (String[] r : rows("device", bd)) device |= r[1].equals(p.get("imei")) || r[1].equals(p.get("androidID"));
                if (!device) return "-4";
                return String.join(",", "0", u[3], u[4], u[5], u[6], String.valueOf(rows("tag", bd).size()), u[7]);
            }
            case "getOperariosAppV2": {
                List<String[]> l = new ArrayList<>();
                String since = p.get("ultFecha");
                for (String[] o : rows("op", bd)) {
                    if (since != null && o[8].compareTo(since) < 0) continue;
                    String[] dep = find(rows("dep", bd), 1, o[4]);
                    l.add(new String[] {"id", o[1], "nombre", o[2], "dni", o[3], "departamento", dep == null ? o[4] : dep[2],
                            "foto", Boolean.parseBoolean(p.get("fotos")) ? o[5] : "-3", "telefono", o[6], "pin", o[7]});
                }
                return l;
            }
            case "getAsignsApp":
                return items(rows("tag", bd), 1, "operario", "tag");
            case "getDepartamentosApp":
                return items(rows("dep", bd), 1, "id", "nombre");
            case "getTiposIncidenciaApp":
                return items(rows("tipoinc", bd), 1, "id", "tipo");
            case "getIncidenciasApp":
                return items(rows("inc", bd), 1, "id", "tipo", "tipoID");
            case "getTiposApp":
                return items(rows("tipoabc", bd), 1, "id", "nombre", "espresencia");
            case "getClientesApp":
                return items(rows("client", bd), 1, "id", "nombre");
            case "getServidoresApp":
                return items(rows("server"), 0, "ip", "dominio");
            case "readTagV3": {
                String[] o;
                if (Boolean.parseBoolean(p.get("manual"))) {
                    o = find(rows("op", bd), 1, p.get("opCS"));
                } else {
                    String[] t = find(rows("tag", bd), 2, p.get("tag"));
                    o = t == null ? null : find(rows("op", bd), 1, t[1]);
                }
                return o == null ? "-2" : "0;" + o[1] + ";" + o[2];
            }
            case "createTagNew": {
                String[] o = find(rows("op", bd), 1, p.get("operario"));
                if (o == null) return "-3";
                String[] t = find(rows("tag"), 2, p.get("tagId"));
                if (t != null && t[0].equals(bd) && t[1].equals(o[1])) return "0";
                if (t != null) {
                    if (!Boolean.parseBoolean(p.get("sobreescribir"))) return "-2;" + find(rows("bd"), 0, t[0])[1];
                    rows("tag").remove(t);
                    touch(find(rows("op", t[0]), 1, t[1]));
                }
                rows("tag").add(new String[] {bd, o[1], p.get("tagId")});
                touch(o);
                return "0";
            }
            case "createOP": {
                int id = 0;
                for (String[] o : rows("op")) {
                    if (o[0].equals(bd) && o[3].equalsIgnoreCase(p.get("dni"))) return "-2";
                    id = Math.max(id, Integer.parseInt(o[1]));
                }
                String foto = p.get("foto") == null ? "-3" : p.get("foto");
                rows("op").add(new String[] {bd, String.valueOf(++id), p.get("nom"), p.get("dni"), p.get("dep"), foto,
                        p.get("tel"), String.format("%04d", id), now()});
                return String.valueOf(id);
            }
            case "sendPositionNew":
            case "sendIncidentNew":
                return "0";
            default:
                throw new IllegalArgumentException("unknown operation " + op);
        }
    }

    private static List<String[]> rows(String kind) {
        return data.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    private static List<String[]> rows(String kind, String bd) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : rows(kind)) if (r[0].equals(bd)) l.add(r);
        return l;
    }

    private static String[] find(List<String[]> rows, int col, String value) {
        for (String[] r : rows) if (r[col].equals(value)) return r;
        return null;
    }

    private static List<String[]> items(List<String[]> rows, int from, String... names) {
        List<String[]> l = new ArrayList<>();
        for (String[] r : rows) {
            String[] kv = new String[names.length * 2];
            for (int i = 0; i < names.length; i++) {
                kv[2 * i] = names[i];
                kv[2 * i + 1] = r[from + i];
            }
            l.add(kv);
        }
        return l;
    }

    private static void touch(String[] op) {
        if (op != null) op[8] = now();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    private static String ret(Object r) {
        if (!(r instanceof List)) return field("return", (String) r);
        List<?> items = (List<?>) r;
        StringBuilder b = new StringBuilder("<return xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"SOAP-ENC:Struct[")
                .append(items.size()).append("]\">");
        for (Object o : items) {
            String[] kv = (String[]) o;
            b.append("<item xsi:type=\"SOAP-ENC:Struct\">");
            for (int i = 0; i < kv.length; i += 2) b.append(field(kv[i], kv[i + 1]));
            b.append("</item>");
        }
        return b.append("</return>").toString();
    }

    private static String field(String name, String value) {
        return value == null ? "<" + name + " xsi:nil=\"true\"/>"
                : "<" + name + " xsi:type=\"xsd:string\">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static List<Element> children(Element e) {
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    /** A solid-colour JPEG for a known serial, any delegation. */
    private static void logo(HttpExchange x) throws IOException {
        String[] part = x.getRequestURI().getPath().split("/");
        boolean known;
        synchronized (SoapServiceStandIn.class) {
            known = part.length == 5 && part[4].equals("logo.jpg") && find(rows("bd"), 0, part[2]) != null;
        }
        System.out.println("standin: GET " + x.getRequestURI().getPath() + " -> " + (known ? 200 : 404));
        if (!known) {
            send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage img = new BufferedImage(160, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 160, 80);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        send(x, 200, "image/jpeg", b.toByteArray());
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        // The server closes a connection whose request asked for it; saying so keeps the client
        // from caching it and sending its next request into the closing socket.
        if ("close".equalsIgnoreCase(x.getRequestHeaders().getFirst("Connection")))
            x.getResponseHeaders().set("Connection", "close");
        x.sendResponseHeaders(code, body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }
}
