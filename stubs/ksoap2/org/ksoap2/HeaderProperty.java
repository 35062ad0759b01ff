// Stands in for ksoap2's org.ksoap2.HeaderProperty: one HTTP request header for HttpTransportSE.call.
package org.ksoap2;

public class HeaderProperty {
    private final String key, value;

    public HeaderProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
