// Stands in for ksoap2's org.ksoap2.SoapFault: thrown by getResponse() when the reply is a SOAP fault.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    public final String faultcode, faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
