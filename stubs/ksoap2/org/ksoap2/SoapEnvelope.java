// Stands in for ksoap2's org.ksoap2.SoapEnvelope: the SOAP version constant and the envelope type that
// HttpTransportSE.call writes out and reads the reply into.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    /** The request document, UTF-8. */
    public abstract byte[] write() throws IOException;

    /** Parses a reply document into this envelope. */
    public abstract void read(InputStream in) throws IOException;
}
