// Stands in for ksoap2's org.ksoap2.transport.HttpTransportSE: posts an envelope to a SOAP endpoint
// over HTTP(S) with java.net.HttpURLConnection and reads the reply into the same envelope.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {
    public boolean debug;
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** A SOAP fault (an XML reply to HTTP 500) is read into the envelope; other failures throw. */
    public void call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers) throws IOException {
        byte[] body = envelope.write();
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            if (headers != null)
                for (HeaderProperty h : headers) c.setRequestProperty(h.getKey(), h.getValue());
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body);
            }
            int code = c.getResponseCode();
            if (code >= 400 && !String.valueOf(c.getContentType()).contains("xml"))
                throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                envelope.read(in);
            }
        } finally {
            c.disconnect();
        }
    }
}
