/*
 * Creates and resets the app's SQLite database, stored under DATABASE_NAME. onCreate runs each
 * statement of sqlCreate in array order and logs each one before it runs. onUpgrade drops nine
 * tables and then calls onCreate to rebuild them, whatever the old and new version numbers are.
 * dropTables removes the same tables except Servidores and does not rebuild them.
 */
package com.midavex.auxlib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VIGSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "DBNFC";
    /**
     * Statements run in array order. TiposABC has no IF NOT EXISTS, so it needs that table to be
     * absent. Servidores, which dropTables keeps, is created only when it is missing.
     */
    String[] sqlCreate = {
            "CREATE TABLE IF NOT EXISTS Operarios (id INTEGER PRIMARY KEY NOT NULL, nombre TEXT, dni TEXT, departamento TEXT, telefono TEXT, email TEXT, foto TEXT, pin TEXT)",
            "CREATE TABLE IF NOT EXISTS Asigns (id INTEGER PRIMARY KEY NOT NULL, op LONG NOT NULL, tag TEXT, UNIQUE (id, op))",
            "CREATE TABLE IF NOT EXISTS Lecturas (id INTEGER PRIMARY KEY NOT NULL, operario LONG, tag TEXT, " +
                    "fechaLocal TEXT, fechaGMT TEXT, latitud REAL, longitud REAL, usuario TEXT, " +
                    "status LONG, estado INTEGER,fiable NUMERIC, isGps NUMERIC, manual NUMERIC, cliente INTEGER, observaciones TEXT)",
            "CREATE TABLE IF NOT EXISTS Incidencias (id INTEGER PRIMARY KEY, tipo TEXT, tipoID INTEGER)",
            "CREATE TABLE IF NOT EXISTS Incidencias_Producidas (id INTEGER PRIMARY KEY AUTOINCREMENT, descripcion TEXT, foto TEXT, fecha datetime, fechaGMT datetime, estado INTEGER, latitud DOUBLE, longitud DOUBLE, usuario TEXT, tag TEXT, tipo INTEGER)",
            "CREATE TABLE IF NOT EXISTS TiposIncidencia (id INTEGER PRIMARY KEY, tipo TEXT)",
            "CREATE TABLE IF NOT EXISTS Clientes (id INTEGER PRIMARY KEY, nombre TEXT)",
            "CREATE TABLE IF NOT EXISTS Departamentos ( id INTEGER PRIMARY KEY NOT NULL, nombre TEXT)",
            "CREATE TABLE TiposABC(id INTEGER PRIMARY KEY, nombre TEXT NOT NULL, espresencia INTEGER)",
            "CREATE TABLE IF NOT EXISTS Servidores(ip TEXT PRIMARY KEY, dominio TEXT NOT NULL)",
    };

    public VIGSQLiteHelper(Context context, SQLiteDatabase.CursorFactory factory, int version) {
        // The version argument goes to SQLiteOpenHelper, which compares it with the version stored
        // in the database to decide whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        int n = 0;

        for (n = 0; n < sqlCreate.length; n++) {
            LogUtils.d("CREATE_DB", sqlCreate[n]);
            // execSQL throws on a failing statement, which ends the loop, so the tables later in
            // the array are not created.
            sqLiteDatabase.execSQL(sqlCreate[n]);
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int previousVersion, int newVersion) {

        // Incidencias_Producidas is not in this drop list, so its rows survive an upgrade, and its
        // IF NOT EXISTS statement in onCreate leaves it as it is.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Operarios");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Lecturas");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Asigns");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Clientes");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Incidencias");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TiposIncidencia");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Departamentos");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS Servidores");
        // Without this drop, the onCreate call below would throw at the TiposABC statement, and
        // Servidores, which comes after it, would not be created.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS TiposABC");

        onCreate(sqLiteDatabase);

    }
    
    /**
     * Unlike onUpgrade, this keeps Servidores and does not call onCreate. The dropped tables stay
     * missing until onCreate runs on this database again, and queries on them fail until then.
     */
    public void dropTables(SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS Operarios");
        db.execSQL("DROP TABLE IF EXISTS Lecturas");
        db.execSQL("DROP TABLE IF EXISTS Asigns");
        db.execSQL("DROP TABLE IF EXISTS Clientes");
        db.execSQL("DROP TABLE IF EXISTS Incidencias");
        db.execSQL("DROP TABLE IF EXISTS TiposIncidencia");
        db.execSQL("DROP TABLE IF EXISTS Departamentos");
        db.execSQL("DROP TABLE IF EXISTS TiposABC");

    }
}
