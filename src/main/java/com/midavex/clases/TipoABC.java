/*
 * Holds one record of id, name and presence flag, and converts it between three forms:
 * ContentValues for writing a SQLite row, a Cursor row for reading one back, and a ksoap2
 * SoapObject from the web service. The column constants serve as both database column names and
 * SOAP property names, so all three forms share keys.
 */
package com.midavex.clases;

import android.content.ContentValues;
import android.database.Cursor;

import com.midavex.auxlib.CAD;

import org.ksoap2.serialization.SoapObject;

public class TipoABC {
    private long id;
    private int esPresencia;
    private String nombre;

    // Nombre de la tabla.
    public static final String TABLE_NAME = "TiposABC";
    // Nombre de las columnas.
    public static final String ID = "id";
    public static final String NOMBRE = "nombre";
    public static final String ES_PRESENCIA = "espresencia";

    public TipoABC(long id, String nombre, int esPresencia) {
        this.id = id;
        this.nombre = nombre;
        this.esPresencia = esPresencia;
    }

    /**
     * Null nombre and negative esPresencia are left out, e.g. esPresencia -1 omits the espresencia
     * column; when insertOrReplace is true an extra CAD.SQL_INSERT_OR_REPLACE entry set to true
     * travels with the columns.
     */
    public ContentValues getValues(Boolean insertOrReplace) {
        ContentValues values = new ContentValues();

        if (insertOrReplace) {
            values.put(CAD.SQL_INSERT_OR_REPLACE, true);
        }
        values.put(ID, id);
        if (nombre != null) {
            values.put(NOMBRE, nombre);
        }
        if (esPresencia > -1) {
            values.put(ES_PRESENCIA, esPresencia);
        }

        return values;
    }

    public static TipoABC newTipoFromCursor(Cursor cursor) {
        return new TipoABC(cursor.getInt(cursor.getColumnIndex(ID))
                , cursor.getString(cursor.getColumnIndex(NOMBRE))
                , cursor.getInt(cursor.getColumnIndex(ES_PRESENCIA)));
    }

    /**
     * Each property is read through toString, so id and espresencia must be integer text or
     * parseInt throws NumberFormatException.
     */
    public static TipoABC newTipoFromSoapObject(SoapObject so) {
        return new TipoABC(Integer.parseInt(so.getProperty(ID).toString())
                , so.getProperty(NOMBRE).toString()
                , Integer.parseInt(so.getProperty(ES_PRESENCIA).toString()));
    }

    public String getNombre() {
        return nombre;
    }

    public String getIdNombre() {
        return id + " - " + nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }

    public Long getId() {
        return id;
    }
}
