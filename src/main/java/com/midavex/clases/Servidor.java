/*
 * Pairs a server IP with a domain. It converts them to and from database rows, ContentValues and
 * SOAP objects, using the same two keys, ip and dominio, everywhere. The column constants double
 * as the SOAP property names.
 */
package com.midavex.clases;

import android.content.ContentValues;
import android.database.Cursor;

import com.midavex.auxlib.CAD;

import org.ksoap2.serialization.SoapObject;

public class Servidor {
    public static final String TABLE_NAME = "Servidores";
    public static final String IP = "ip";
    public static final String DOMINIO = "dominio";

    private String ip;
    private String dominio;

    public Servidor(String ip, String dominio) {
        this.ip = ip;
        this.dominio = dominio;
    }

    /**
     * With forReplace true, the CAD.SQL_INSERT_OR_REPLACE key is added as true alongside the two
     * column values, so the result has three entries.
     */
    public ContentValues getValues(Boolean forReplace) {
        ContentValues values = new ContentValues();
        if (forReplace) {
            values.put(CAD.SQL_INSERT_OR_REPLACE, true);
        }

        values.put(IP, this.ip);
        values.put(DOMINIO, this.dominio);
        return values;
    }

    public String getDominio() {
        return dominio;
    }

    public String getIp() {
        return ip;
    }

    public static Servidor newServidorFromCursor(Cursor cursor) {
        // getColumnIndex returns -1 when a column is missing, so the cursor must come from a query
        // that selects both columns.
        String ip = cursor.getString(cursor.getColumnIndex(IP));
        String dominio = cursor.getString(cursor.getColumnIndex(DOMINIO));
        return new Servidor(ip, dominio);
    }

    public static Servidor newServidorFromSoapObject(SoapObject soapObject) {
        // getProperty is followed by toString, so both properties must be present in the SOAP
        // object.
        String ip = soapObject.getProperty(IP).toString();
        String dominio = soapObject.getProperty(DOMINIO).toString();
        return new Servidor(ip, dominio);
    }
}
