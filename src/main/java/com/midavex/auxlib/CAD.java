/*
 * Keeps a local SQLite store of tag readings, operators, tag-to-operator assignments, departments,
 * incidents, clients, servers and ABC types, and sends pending readings and incidents on through a
 * web service wrapper. Each method opens a handle from the helper into the shared db field, runs
 * its statements and closes that handle, so no method depends on a handle another one left open.
 * The sync methods (insertOperarios, insertAsigns, insertDeps, the actualiza methods,
 * guardarServidores, insertTiposABC) bring whole tables in line with lists the caller passes in.
 * Readings go from guardaLectura through getLecturasPendientes to enviaLectura, which calls
 * cambiarEstado once the service accepts a reading.
 */
package com.midavex.auxlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.midavex.clases.Asign;
import com.midavex.clases.Cliente;
import com.midavex.clases.Departamento;
import com.midavex.clases.Incidencia;
import com.midavex.clases.IncidenciaProducida;
import com.midavex.clases.Lectura;
import com.midavex.clases.Operario;
import com.midavex.clases.Servidor;
import com.midavex.clases.TipoABC;
import com.midavex.clases.TipoIncidencia;
import com.midavex.nfc.Principal;
import com.midavex.nfc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CAD {

	/**
	 * Passed to the helper as the schema version. Raising it makes SQLiteOpenHelper run its
	 * upgrade callback the next time a handle is opened.
	 */
	private final int VERSION = 61;
	
	/**
	 * A marker key, not a column. When a ContentValues holds it set to true, insertOrReplace uses
	 * replace instead of insert. The key is stripped before the write, so it never reaches the
	 * table.
	 */
	public static final String SQL_INSERT_OR_REPLACE = "__sql_insert_or_replace__";

	// Instancia
	private static final String TAG = "CAD";
	/**
	 * Built once in the constructor. Every method gets its handle from here.
	 */
	SQLiteOpenHelper dbhelper;
	/**
	 * Shared by all methods: each one reassigns it at the start and closes it at the end.
	 * insertAsigns and insertDeps call insertAsign and insertDep, which reassign this same field
	 * and close it before they return.
	 */
	SQLiteDatabase db;
	/**
	 * Used for the database file path in backupDB, the external files directory, and the string
	 * resource in getTiposABC.
	 */
	Context context;
	private Sesion sesion;
	/**
	 * Used only by recorreIncidenciasProducidas. recorreLecturas and enviaLectura take a
	 * WebService as a parameter instead.
	 */
	WebService ws;

	/**
	 * user filters pending readings and is sent with each reading. It stays fixed for the life of
	 * this object.
	 */
	String imei = "", user = "";

	/**
	 * Reads the imei from the session singleton once, at construction.
	 */
	public CAD(Context context, String name, String user) {
		dbhelper = new VIGSQLiteHelper(context, null, VERSION);
		this.context = context;
		sesion = Sesion.GetInstance(context);
		imei = sesion.getImei();
		this.user = user;
		ws = new WebService(context);
	}


	/**
	 * When db is null, this opens its own writable handle and closes it afterwards. A handle the
	 * caller passes in is left open, which lets insertTiposABC and guardarServidores loop over one
	 * handle and close it themselves. Returns the row id, or -1 when the write fails:
	 * SQLiteDatabase.insert and replace report failure by returning -1, not by throwing.
	 */
	private long insertOrReplace(ContentValues values, String tabla, SQLiteDatabase db) throws SQLException
	{
		long id;
		boolean shouldClose = false;
		if (db == null)
		{
			db = dbhelper.getWritableDatabase();
			shouldClose = true;
		}

		boolean replace = false;
		if (values.containsKey(SQL_INSERT_OR_REPLACE))
		{
			// The marker's value is unboxed here, so it must be a non-null boolean.
			replace = values.getAsBoolean(SQL_INSERT_OR_REPLACE);
			// Removes the marker from a copy, so the caller's ContentValues keeps its marker
			// unchanged.
			values = new ContentValues(values);
			values.remove(SQL_INSERT_OR_REPLACE);
		}

		if (replace)
		{
			// Replace deletes any row that conflicts on a unique key, then inserts the new one.
			id = db.replace(tabla, null, values);
		}
		else
		{
			id = db.insert(tabla, null, values);
		}

		if (shouldClose)
		{
			db.close();
		}

		return id;
	}

	/**
	 * Counts rows by loading the whole table into a cursor. Returns -1 if the query fails, for
	 * example on a missing table. tabla is pasted into the SQL text, so it must be a bare table
	 * name.
	 */
	public int count(String tabla) {
		db = dbhelper.getReadableDatabase();
		int numReg = -1;
		if (db != null) {
			String sql = "SELECT * FROM " + tabla;
			try {
				Cursor c = db.rawQuery(sql, null);

				numReg = c.getCount();
				c.close();
			} catch (Exception e) {
				LogUtils.e("CAD_count", "ERROR: " + e);
			}
		}
		db.close();
		return numReg;
	}

	/**
	 * A plain insert, so a row whose key already exists is not written and the result is -1. The
	 * catch only sees exceptions that do not come from the insert, since insert reports failure
	 * through its return value.
	 */
	public long guardaOperario(Operario op) {
		long res = -1;
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				ContentValues values = op.getValues();

				res = db.insert("Operarios", null, values);
				LogUtils.i("CAD_guardaOp", values.toString());
			} catch (Exception e) {
				LogUtils.e("CAD_guardaOp", "Error al insertar operario " + e.getMessage());
			}
		} else {
			LogUtils.e("CAD_guardaOp", "La base de datos no existe.");
		}
		db.close();

		return res;
	}

	/**
	 * Counts readings whose estado is -1 or -3. Returns -1 only if the query throws.
	 */
	public int numLecturasPendientes() {
		int count = -1;

		db = dbhelper.getReadableDatabase();

		if (db != null) {
			String sql = "SELECT id, estado FROM lecturas WHERE estado = -1 OR estado = -3";
			try {
				Cursor c = db.rawQuery(sql, null);

                count = c.getCount();
                c.close();
			} catch (Exception e) {
				LogUtils.e("CAD_Count", "ERROR: " + e);
			}
		}
		db.close();
		return count;
	}

	/**
	 * Returns the new row id. It returns -1 when the insert fails or the values cannot be built;
	 * each of these cases is logged.
	 */
	public long guardaLectura(Lectura lectura) {
		long res = -1;
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			try {
				ContentValues values = lectura.getValues();

				res = db.insert("Lecturas", null, values);
				LogUtils.i("CAD_guardaLectura", values.toString());
			}catch (SQLException e){
				LogUtils.e("Exception", "SQLException" + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				LogUtils.e("CAD_guardaLectura", "Error al insertar lectura " + e.getMessage());
			}
		} else {
			LogUtils.e("CAD_guardaLectura", "La base de datos no existe.");
		}
		db.close();

		return res;
	}

	/**
	 * Returns true when a reading of the same tag has a fechaGMT within the last 30 seconds. In
	 * debug builds it returns false at once. Example: a reading at 12:00:00 GMT and a new scan at
	 * 12:00:20 gives a lower bound of 11:59:50, so the result is true; at 12:00:31 the bound
	 * passes the reading and the result is false.
	 */
	public boolean reciente(String tag){
		if (VigilantUtils.IS_DEBUG)
			return false;

		boolean reciente = false;
		db = dbhelper.getReadableDatabase();

		String sql = "SELECT * FROM lecturas WHERE tag LIKE ?";
		// SQLite's 'now' is UTC, so fechaGMT must be stored in UTC and in a format datetime() can
		// parse. An unparsable value gives NULL, and that row never matches.
		sql += " AND datetime(fechaGMT) >= datetime('now','-30 second')";
		// LIKE treats % and _ in the tag as wildcards and ignores ASCII case. A null tag becomes
		// the text "null".
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(tag)});

		LogUtils.e("RECIENTE", sql + " - " + c.getCount());

		if (c.getCount() > 0)
			reciente = true;

		c.close();

		db.close();

		return reciente;
	}

	/**
	 * Copies the DBNFC database file byte for byte into the app's external Downloads directory.
	 * The copy's name is DBNFC_ followed by the day, month, year, then the hour, minute and
	 * second. An IOException propagates if the source file is missing or the write fails.
	 */
	public void backupDB() throws IOException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
		Date date = new Date();

		final String inFileName = context.getDatabasePath("DBNFC").getPath();
		File dbFile = new File(inFileName);
		FileInputStream fis = new FileInputStream(dbFile);

		// Open the backup file as the output stream
		String dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
		File file = new File(dir);
		if (!file.exists()) {
			// mkdir creates only the last directory level.
			file.mkdir();
		}
		String outFileName = dir + "/DBNFC_" + dateFormat.format(date);
		OutputStream output = new FileOutputStream(outFileName);

		// Transfer bytes from the input file to the output file
		byte[] buffer = new byte[1024];
		int length;
		// read returns -1 at end of file. Each pass writes only the length bytes actually read, up
		// to 1024.
		while ((length = fis.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		// Close the streams
		output.flush();
		output.close();
		fis.close();
	}
	/**
	 * Lists readings joined to their operator, newest first. The LEFT JOIN keeps readings whose
	 * operario has no matching row; the operator fields for those are null. solo_foto adds o.foto
	 * at index 5, which is read below. Both Boolean flags are unboxed, so they must not be null.
	 */
	public ArrayList<Lectura> getLecturasHistorico(String fecha, Boolean solo_foto, Boolean one_day) {
		db = dbhelper.getWritableDatabase();
		ArrayList<Lectura> lecturas = new ArrayList<>();

		String sql = (solo_foto ?
				("SELECT o.nombre, o.departamento, l.fechaLocal, l.estado, o.id, o.foto ") :
				("SELECT o.nombre, o.departamento, l.fechaLocal, l.estado, o.id ")
		) + "FROM lecturas l LEFT JOIN operarios o ON (o.id = l.operario) ";

		String[] args = null;
		// With one_day, readings from the last 24 hours are returned, measured against 'now'.
		// Otherwise fecha must match date() output, that is YYYY-MM-DD.
		if (one_day)
			sql += "WHERE datetime(l.fechaLocal) >= datetime('now','-1 day') ";
		else {
			sql += "WHERE date(l.fechaLocal) = ? ";
			args = new String[]{String.valueOf(fecha)};
		}

		sql += "ORDER BY l.fechaLocal DESC";

		LogUtils.i("CAD_getLecturasHistoric", sql);

		// The query runs outside the try, so a SQL error here propagates to the caller instead of
		// being logged.
		Cursor c = db.rawQuery(sql, args);

		LogUtils.i("CAD_getLecturasHistoric", "Número de lecturas: " + c.getCount());

		try {
			if (c.moveToFirst()) {
				do {
					Lectura lectura = new Lectura();

					lectura.setOperario(new Operario(c.getString(0), ""));
					lectura.getOperario().setDepartamento(c.getString(1));
					lectura.getOperario().setId(c.getLong(4));
					lectura.setFechaLocal(c.getString(2));
					lectura.setEstado(c.getInt(3));

					LogUtils.i("CAD_getLecturasHistoric" + c.getPosition(),
							"-- " + lectura.getOperario().getNombre() + " - " + lectura.getFechaLocal() + " - " + lectura.getEstado());

					if (solo_foto) {
						lectura.getOperario().setFoto(c.getString(5));
					}

					lecturas.add(lectura);
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			LogUtils.e("CAD_getLecturasHistoric", "Error SQLite: " + e.getMessage());
		} catch (Exception e) {
			LogUtils.e("CAD_getLecturasHistoric", "Error: " + e.toString() + " " + e.getMessage());
		}
		c.close();
		db.close();

		return lecturas;
	}

	/**
	 * With todas, every reading is deleted. Otherwise only rows whose date(fechaLocal) matches
	 * fecha through LIKE are deleted. Returns false when the statement throws or no handle is
	 * available.
	 */
	public boolean borrarLecturas(String fecha, Boolean todas) {
		db = dbhelper.getWritableDatabase();

		if (db != null) {
			String sql = "DELETE FROM lecturas";
			// An empty bind array is valid for execSQL when the WHERE clause is not added.
			Object[] args = new Object[0];
			if (!todas) {
				sql += " WHERE date(fechaLocal) LIKE ?";
				args = new Object[]{String.valueOf(fecha)};
			}

			LogUtils.i("CAD_borrarLecturas", sql);
			try {
				db.execSQL(sql, args);
			} catch (Exception e) {
				LogUtils.e("CAD_borrarLecturas", "Error al borrar la lectura " + e.getMessage());
				return false;
			}
			db.close();
			return true;
		} else {
			LogUtils.e("CAD_borrarLecturas", "La base de datos no existe.");
			return false;
		}
	}

	/**
	 * Returns the readings with estado -1 whose usuario matches the given value through LIKE.
	 */
	public ArrayList<Lectura> getLecturasPendientes(String usuario){
		db = dbhelper.getWritableDatabase();

		ArrayList<Lectura> lecturas = new ArrayList<>();

		String sql = "SELECT * FROM lecturas WHERE estado = -1 AND usuario LIKE ?";
		Cursor c = db.rawQuery(sql, new String[]{String.valueOf(usuario)});

		if (c.moveToFirst()){
			do{
				Lectura lectura = new Lectura();
				// The indexes follow the column order of SELECT *: id, operario, tag, fechaLocal,
				// fechaGMT, latitud, longitud, usuario, status, estado, fiable, isGps, manual,
				// cliente, observaciones. Adding or reordering columns in the schema shifts every
				// read below.
				lectura.setId(c.getInt(0));
				lectura.setOperario(new Operario(c.getLong(1)));
				lectura.setTag_id(c.getString(2));
				lectura.setFechaLocal(c.getString(3));
				lectura.setFechaGMT(c.getString(4));
				lectura.setLatitud(c.getDouble(5));
				lectura.setLongitud(c.getDouble(6));
				lectura.setUsuario(c.getString(7));
				lectura.setStatus(c.getLong(8));
				lectura.setEstado(c.getInt(9));
				// Flags are stored as integers, and only 1 counts as true.
				lectura.setFiable(c.getInt(10) == 1);
				lectura.setIsGps(c.getInt(11) == 1);
				lectura.setManual(c.getInt(12) == 1);
				lectura.setCliente(c.getInt(13));
				lectura.setObservaciones(c.getString(14));

				lecturas.add(lectura);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return lecturas;
	}

	/**
	 * Sends this object's pending readings one at a time. A reading the service does not accept
	 * keeps estado -1 and is picked up again on the next pass.
	 */
	public void recorreLecturas(WebService ws) {
		ArrayList<Lectura> lecturas = getLecturasPendientes(user);

		for(Lectura lectura : lecturas){
			enviaLectura(lectura, ws);
		}
	}

	/**
	 * resultado must be non-null and hold at least one element. Only a first element of "0" marks
	 * the reading with estado 0; any other code leaves the row as it was.
	 */
	public void enviaLectura(Lectura lectura, WebService ws) {
		Boolean conDescarga = Principal.getDescargaImagenes();
		String [] resultado = ws.readTag(lectura, user, conDescarga, lectura.isManual());
		if(resultado[0].equals("0")) {
			cambiarEstado(0, lectura.getId());
		}
	}

	/**
	 * Sets the id of every operator whose dni matches through LIKE. Returns true even when no row
	 * matched.
	 */
	public boolean actualizarId(Operario op, int id) {
		db = dbhelper.getWritableDatabase();
		if (db != null) {
			String sql = "UPDATE operarios SET id = " + id
					+ " WHERE dni LIKE ?";
			LogUtils.i("CAD_actualizarId", sql);
			try {
				db.execSQL(sql, new Object[]{String.valueOf(op.getDni())});
			} catch (Exception e) {
				LogUtils.e("CAD_actualizarId", "Error al cambiar el estado " + e.getMessage());
				return false;
			}
			db.close();
			return true;
		} else {
			LogUtils.e("CAD_actualizarId", "La base de datos no existe.");
			return false;
		}
	}

	/**
	 * Returns true whenever the statement runs, even if no row has that id. A null id builds "id =
	 * null", which matches no row.
	 */
	public Boolean cambiarEstado(int estado, Long id) {
		db = dbhelper.getWritableDatabase();

		Boolean borrado = false;
		if (db != null) {
			String sql = "UPDATE Lecturas SET estado = " + estado + " WHERE id = " + id;
			LogUtils.i("CAD_cambiarEstado", sql);
			try {
				db.execSQL(sql);
			} catch (Exception e) {
				LogUtils.e("CAD_cambiarEstado", "Error al insertar lectura " + e.getMessage());
				return borrado;
			}
			db.close();
			return true;
		} else {
			LogUtils.e("CAD_cambiarEstado", "La base de datos no existe.");
			return borrado;
		}
	}

	/**
	 * With fromDni false, value is a tag and the operator is found through asigns. If several
	 * asigns share the tag, the scalar subquery uses only its first row. With fromDni true, the
	 * dni is matched ignoring case. Only the first result row is used. Returns null when nothing
	 * matches or the query fails.
	 */
	public Operario getOperario(String value, boolean fromDni) {
		LogUtils.i("CAD_getOperario", "Obteniendo operario...");

		db = dbhelper.getWritableDatabase();

		Operario op = null;

		if (db != null) {
			String sql = "SELECT id, nombre, dni, departamento, foto FROM Operarios ";

			if (!fromDni)
				sql += "WHERE id = (SELECT op FROM asigns WHERE tag = ?)";
			else
				sql += "WHERE lower(dni) = lower(?)";
			try {
				Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(value)});
				int count = cursor.getCount();

				if (count > 0) {
					cursor.moveToFirst();

					LogUtils.i("CAD_getOperario", cursor.getLong(0) + ", " + cursor.getString(1) + ", "
							+ cursor.getString(2) + ", " + cursor.getString(3) + ", " + cursor.getString(4));
					op = new Operario();
					op.setId(cursor.getLong(0));
					op.setNombre(cursor.getString(1));
					op.setDni(cursor.getString(2));
					op.setDepartamento(cursor.getString(3));
					op.setFoto(cursor.getString(4));
				}
				cursor.close();
			} catch (SQLException e) {
				LogUtils.e("CAD_getOperario", "ErrorSQL al insertar lectura " + e.getMessage());

				return op;
			} catch (Exception e) {
				LogUtils.e("CAD_getOperario", "Error al insertar lectura " + e.getMessage());

				return op;
			}

			db.close();

			return op;
		} else {
			LogUtils.e("CAD_getOperario", "La base de datos no existe.");

			return null;
		}
	}

	/**
	 * Matches the pin exactly and uses only the first matching row. Returns null when there is no
	 * match or on error.
	 */
	public Operario getOperarioPin(String pin) {
		LogUtils.i("CAD_getOperarioPin", "Obteniendo operario con pin...");

		db = dbhelper.getWritableDatabase();

		Operario op = null;

		if (db != null) {
			String sql = "SELECT id, nombre, dni, departamento, foto FROM Operarios ";

			sql += "WHERE pin = ?";
			try {
				Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(pin)});
				int count = cursor.getCount();

				if (count > 0) {
					cursor.moveToFirst();

					LogUtils.i("CAD_getOperario", cursor.getLong(0) + ", " + cursor.getString(1) + ", "
							+ cursor.getString(2) + ", " + cursor.getString(3) + ", " + cursor.getString(4));
					op = new Operario();
					op.setId(cursor.getLong(0));
					op.setNombre(cursor.getString(1));
					op.setDni(cursor.getString(2));
					op.setDepartamento(cursor.getString(3));
					op.setFoto(cursor.getString(4));
				}
				cursor.close();
			} catch (SQLException e) {
				LogUtils.e("CAD_getOperario", "ErrorSQL al insertar lectura " + e.getMessage());

				return op;
			} catch (Exception e) {
				LogUtils.e("CAD_getOperario", "Error al insertar lectura " + e.getMessage());

				return op;
			}

			db.close();

			return op;
		} else {
			LogUtils.e("CAD_getOperario", "La base de datos no existe.");

			return null;
		}
	}

	/**
	 * Each operario is written with conflict replace. A row that fails is logged and skipped, and
	 * the result is still true. False is returned only for a null list. With borrarReg (a full
	 * list) the table is emptied first, so operarios the service no longer has are removed.
	 */
	public boolean insertOperarios(ArrayList<Operario> aux_ops, boolean borrarReg) {
		if (aux_ops != null) {

			db = dbhelper.getWritableDatabase();

			if (db != null) {
				// The delete and the inserts that follow each commit on their own, with no
				// enclosing transaction. A failure partway through leaves the table only partly
				// refilled.
				if (borrarReg) db.delete("Operarios", null, null);
				for (int i = 0; i < aux_ops.size(); i++) {
					ContentValues nuevoRegistro = new ContentValues();

					nuevoRegistro.put("id", aux_ops.get(i).getId());
					nuevoRegistro.put("nombre", aux_ops.get(i).getNombre());
					nuevoRegistro.put("dni", aux_ops.get(i).getDni());
					nuevoRegistro.put("departamento", aux_ops.get(i).getDepartamento());
					nuevoRegistro.put("foto", aux_ops.get(i).getFoto());
					nuevoRegistro.put("pin", aux_ops.get(i).getPin());

					try {
						// With CONFLICT_REPLACE, an existing row with the same key is overwritten
						// instead of failing the insert.
						db.insertWithOnConflict("Operarios", null, nuevoRegistro, SQLiteDatabase.CONFLICT_REPLACE);
					} catch (Exception e) {
						Log.e("NFC_Error", "Error al insertar Operario " + e.getMessage());
					}
				}

			}

			db.close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null list throws at tipos.size(). Per-row failures inside insertOrReplace come back as -1
	 * and are ignored, so only an exception from the DELETE or a thrown SQLException makes this
	 * return false.
	 */
	boolean insertTiposABC(ArrayList<TipoABC> tipos) {
		LogUtils.i(TAG, "Guardando " + tipos.size() + " tipos en la bdd local");
		db = dbhelper.getWritableDatabase();
		try {
			db.execSQL("DELETE FROM TiposABC");

			for (TipoABC tipo : tipos)
			{
				// Passing the open handle stops insertOrReplace from closing it mid-loop. The
				// finally block closes it once.
				insertOrReplace(tipo.getValues(true), "TiposABC", db);
			}
		} catch (SQLException e) {
			LogUtils.e(TAG, "Error al guardar los tipos: " + e);
			return false;
		} finally {
			db.close();
		}
		return true;
	}

	/**
	 * Brings the local asigns in line with aux_asigns. Local rows that have no equal incoming entry
	 * are deleted, and incoming entries with no equal local row are inserted. Equality comes from
	 * Asign.equals. The caller's list is modified: matched entries are removed from it.
	 */
	public boolean insertAsigns(ArrayList<Asign> aux_asigns) {

		// Reads the local rows first, on its own handle, which it closes before the writable
		// handle below is opened.
		ArrayList<Asign> asigns_bdd = getAsigns();

		if (aux_asigns != null) {

			db = dbhelper.getWritableDatabase();

			if (db != null) {
				try {
					LogUtils.e("CAD_insertAsigns", "Actualizando e insertando asigns...");

					for (Asign asg_bdd : asigns_bdd) {
						LogUtils.e("ASIGN: ", asg_bdd.getIdOp() + " - " + asg_bdd.getTag());
						Boolean found = false;
						Asign to_delete = null;
						for (Asign asg : aux_asigns) {
							// If several incoming entries equal the local row, to_delete ends up
							// as the last one, and only that one is removed. Example: local
							// {(5,A),(6,C)} with incoming {(5,A),(7,B)}: (5,A) is matched and
							// dropped from the incoming list, (6,C) is deleted, and (7,B) is
							// inserted.
							if(asg_bdd.equals(asg)){
								found = true;
								to_delete = asg;
							}
						}
						// When nothing matched, to_delete is null. ArrayList.remove(null) then
						// removes nothing unless the list holds a null.
						aux_asigns.remove(to_delete);

						if (!found) {
							String sql = "DELETE FROM Asigns";
							// The delete matches the op id exactly and the tag through LIKE.
							sql += " WHERE op = " + asg_bdd.getIdOp() + " AND tag LIKE ?";
							db.execSQL(sql, new Object[]{String.valueOf(asg_bdd.getTag())});
						}
					}

					if (aux_asigns.size() > 0){
						for (Asign asg : aux_asigns) {
							try {
								// Each insertAsign call opens and closes a handle into the shared
								// db field.
								insertAsign(asg);
							} catch (SQLException exception) {
							}
						}
					}
				} catch (SQLException e) {
					// an error occurred, check e.getMessage()
					LogUtils.e("CAD_insertAsigns", "Error " + e.getMessage());
					db.close();
					return false;
				} catch (Exception e) {
					// an error occurred, check e.getMessage()
					LogUtils.e("CAD_insertAsigns", "Error " + e.toString());
					db.close();
					return false;
				}
			}
			db.close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens its own handle. Returns the new row id, or -1 when the insert fails.
	 */
	public long insertAsign (Asign asg) throws SQLException {
		long id = -1L;
		db = dbhelper.getWritableDatabase();
		// Instancia un objeto ContentValues para guardar un conjunto de valores y sus campos (p.e. id).
		ContentValues nuevoRegistro = new ContentValues();

		// Añade a nuevoRegistro todas las propiedades con sus valores asociados
		nuevoRegistro.put("op", asg.getIdOp());
		nuevoRegistro.put("tag", asg.getTag());

		// Inserta el nuevo registro Asign
		id = db.insert("asigns", null, nuevoRegistro);

		LogUtils.i("INSERT_ASIGN", nuevoRegistro.toString());
		db.close();
		return id;
	}

	/**
	 * Points every asign whose tag matches through LIKE to the new operator. Returns true even if
	 * no row matched.
	 */
	public boolean replaceAsign(Asign asg){

		String sql = "UPDATE asigns SET op = " + asg.getIdOp()
				+ " WHERE tag LIKE ?";

		db = dbhelper.getWritableDatabase();
		try{
			db.execSQL(sql, new Object[]{String.valueOf(asg.getTag())});
			LogUtils.e("REPLACE_ASIGN", sql);
		}catch (SQLException e){
			LogUtils.e("REPLACE_ASIGN", e.getMessage());
			db.close();
			return false;
		}

		db.close();
		return true;
	}

	/**
	 * Uses the same matching as insertAsigns, with Departamento.equals. Local rows without an
	 * equal incoming entry are deleted by id and name, and unmatched incoming entries are
	 * inserted. Matched entries are removed from the caller's list.
	 */
	public boolean insertDeps(ArrayList<Departamento> aux_deps) {
		ArrayList<Departamento> deps_bdd = getDeps();

		if (aux_deps != null) {

			db = dbhelper.getWritableDatabase();

			if (db != null) {

				try {
					LogUtils.e("CAD_insertsDeps", "Actualizando e insertando departamentos...");

					for (Departamento dep_bdd : deps_bdd) {
						Boolean found = false;
						Departamento to_delete = null;
						for (Departamento dep : aux_deps) {
							if(dep_bdd.equals(dep)){
								found = true;
								to_delete = dep;
							}
						}
						aux_deps.remove(to_delete);

						if (!found) {
							String sql = "DELETE FROM Departamentos";
							sql += " WHERE id = " + dep_bdd.getId() + " AND nombre LIKE ?";
							db.execSQL(sql, new Object[]{String.valueOf(dep_bdd.getNombre())});
						}
					}

					if (aux_deps.size() > 0){
						for (Departamento dep : aux_deps) {
							try {
								insertDep(dep);
							} catch (SQLException exception) {

							}
						}
					}
				} catch (SQLException e) {
					// an error occurred, check e.getMessage()
					LogUtils.e("CAD_insertDeps", "Error " + e.getMessage());
					db.close();
					return false;
				} catch (Exception e) {
					// an error occurred, check e.getMessage()
					LogUtils.e("CAD_insertDeps", "Error " + e.toString());
					db.close();
					return false;
				}
			}
			db.close();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Opens its own handle. Returns the row id, or -1 when the insert fails.
	 */
	public long insertDep(Departamento dep) throws SQLException {
		long id = -1L;
		db = dbhelper.getWritableDatabase();
		// Instancia un objeto ContentValues para guardar un conjunto de valores y sus campos (p.e. id).
		ContentValues nuevoRegistro = new ContentValues();

		// Añade a nuevoRegistro todas las propiedades con sus valores asociados
		nuevoRegistro.put("id", dep.getId());
		nuevoRegistro.put("nombre", dep.getNombre());

		// Inserta el nuevo registro Departamento
		id = db.insert("departamentos", null, nuevoRegistro);

		db.close();
		return id;
	}

	/**
	 * The column order must match the six-argument Operario constructor. Returns whatever rows
	 * were read before any error, so the list may be empty.
	 */
	public ArrayList<Operario> getOperarios() {
		LogUtils.i("CAD_getOperarios", "Obteniendo operarios de la bdd local");
		ArrayList<Operario> op = new ArrayList<>();

		try
		{
			db = dbhelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT id, nombre, dni, departamento, foto, pin FROM Operarios", null);

			while (cur.moveToNext())
			{
				op.add(new Operario(cur.getLong(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5)));
			}
			cur.close();
			db.close();
		}
		catch(SQLException e)
		{
			db.close();
			LogUtils.e("CAD_getOperarios", "ErrorSQL: \n" + e.getMessage());
		}
		catch(Exception e)
		{
			db.close();
			LogUtils.e("CAD_getOperarios", "Error: \n" + e.getMessage());
		}
		return op;
	}

	/**
	 * Only op and tag are read into each Asign.
	 */
	public ArrayList<Asign> getAsigns() {
		LogUtils.i("CAD_getAsigns", "Obteniendo asigns de la bdd local");
		ArrayList<Asign> asigns = new ArrayList<>();

		try
		{
			db = dbhelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT id, op, tag FROM Asigns", null);

			while (cur.moveToNext())
			{
				asigns.add(new Asign(cur.getLong(1), cur.getString(2)));
			}
			cur.close();
			db.close();
		}
		catch(SQLException e)
		{
			db.close();
			LogUtils.e("CAD_getAsigns", "ErrorSQL: \n" + e.getMessage());
		}
		catch(Exception e)
		{
			db.close();
			LogUtils.e("CAD_getAsigns", "Error: \n" + e.getMessage());
		}
		return asigns;
	}

	/**
	 * Incidencias_Producidas has no column for the fiable flag, so it is not stored. Returns -1
	 * when the insert fails.
	 */
	public long guardaIncidencia(IncidenciaProducida incidencia, boolean fiable) {
		long res = -1;
		db = dbhelper.getWritableDatabase();

		ContentValues values = incidencia.getValues();

		if (db != null) {
			try {
				res = db.insert("Incidencias_Producidas", null, values);
			} catch (Exception e) {
				LogUtils.e("NFC_Error", "Error al insertar incidencia " + e.getMessage());
			}
		} else {
			LogUtils.e("NFC_Error", "La base de datos no existe.");
		}
		db.close();
		return res;
	}

	public String getUltimaTagLeida() {

		db = dbhelper.getWritableDatabase();
		String tag = "";

		// With limit 1, the loop runs at most once. Returns "" when the table is empty.
		Cursor c = db.rawQuery("SELECT tag FROM lecturas order by fechaGMT desc limit 1", null);

		if (c.moveToFirst()) {
			do {
				tag = c.getString(0);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return tag;
	}

	public String getUltimaTagLeidaReciente() {

		db = dbhelper.getWritableDatabase();
		String tag = "";

		// The compare is textual, so fechaGMT must use the YYYY-MM-DD HH:MM:SS form that
		// datetime() returns, in UTC. Among the matching rows, the newest by fechaLocal is
		// returned.
		Cursor c = db.rawQuery("SELECT tag FROM lecturas where fechaGMT >= datetime('now','-1 minute') order by fechaLocal desc limit 1", null);

		if (c.moveToFirst()) {
			do {
				tag = c.getString(0);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return tag;
	}

	/**
	 * Clears the table, then writes each server through insertOrReplace on the shared handle. The
	 * finally block closes the handle after the return value is chosen.
	 */
	boolean guardarServidores(ArrayList<Servidor> servidores)
	{
		LogUtils.i(TAG, "Guardando " + servidores.size() + " servidores en la bdd local");
		db = dbhelper.getWritableDatabase();
		try
		{
			db.execSQL("delete from servidores");
			for (Servidor s : servidores)
			{
				insertOrReplace(s.getValues(true), "Servidores", db);
			}

			return true;
		}
		catch (SQLException e)
		{
			LogUtils.e(TAG, "Error al guardar los servidores: " + e);
			return false;
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Returns "" when no client has that id. If several rows match, the last one read is kept.
	 */
	public String getNombreCliente(long id) {

		db = dbhelper.getReadableDatabase();
		String nombre = "";

		String sql = "SELECT nombre FROM clientes where id = " + id;
		Cursor c = db.rawQuery(sql, null);

		if (c.moveToFirst()) {
			do {
				nombre = c.getString(0);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return nombre;
	}

	public ArrayList<TipoIncidencia> getTiposIncidencia() {
		db = dbhelper.getReadableDatabase();
		ArrayList<TipoIncidencia> incidencias = new ArrayList<>();

		// Sorted by type name.
		String sql = "SELECT id, tipo FROM TiposIncidencia order by tipo";

		Cursor c = db.rawQuery(sql, null);

		if (c.moveToFirst()) {
			do {
				TipoIncidencia incidencia = new TipoIncidencia(c.getInt(0), c.getString(1));

				incidencias.add(incidencia);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return incidencias;
	}

	public ArrayList<Incidencia> getIncidenciasTipo(int tipoId) {
		db = dbhelper.getReadableDatabase();
		ArrayList<Incidencia> incidencias = new ArrayList<>();

		String sql = "SELECT id, tipo, tipoId FROM Incidencias where tipoId = " + tipoId + " order by tipo";

		Cursor c = db.rawQuery(sql, null);

		if (c.moveToFirst()) {
			do {
				Incidencia incidencia = new Incidencia(c.getInt(0), c.getString(1), c.getInt(2));

				incidencias.add(incidencia);
			} while (c.moveToNext());
		}
		c.close();
		db.close();

		return incidencias;
	}

	/**
	 * Sends incidents with estado 0 oldest first through the ws field and sets estado 1 on each
	 * one the service answers with 0. A reply that is not a number throws NumberFormatException
	 * out of the loop, so the remaining rows wait for the next call.
	 */
	public void recorreIncidenciasProducidas() {
		db = dbhelper.getWritableDatabase();

		String vSql = "SELECT id, descripcion, fecha, fechaGMT, latitud, longitud, usuario, foto, tag, tipo FROM Incidencias_Producidas WHERE estado = 0 order by fecha asc";
		Cursor vCursor = db.rawQuery(vSql, null);

		if (vCursor.moveToFirst()) {
			do {
				int id = vCursor.getInt(0);
				String descripcion = vCursor.getString(1);
				String fecha = vCursor.getString(2);
				String fechaGMT = vCursor.getString(3);
				double latitud = vCursor.getDouble(4);
				double longitud = vCursor.getDouble(5);
				String usuario = vCursor.getString(6);
				String foto = vCursor.getString(7);
				String tag = vCursor.getString(8);
				int tipo = vCursor.getInt(9);

				String resultado = ws.enviaIncidencia(usuario, descripcion, fecha, fechaGMT, foto, latitud, longitud, tag, tipo);
				if (Integer.parseInt(resultado) == 0) {
					db.execSQL("UPDATE Incidencias_Producidas SET estado = 1 where id = " + id);
				}

			} while (vCursor.moveToNext());
		}
		vCursor.close();
		db.close();
	}

	public void actualizaIncidencias(ArrayList<Incidencia> incidencias) {
		db = dbhelper.getWritableDatabase();

		// Empties the table, then adds a fixed row with id 0 and tipoId 0 before the incoming rows
		// are written.
		db.execSQL("delete from Incidencias");
		db.execSQL("insert into Incidencias values (0,'No especificado',0)");
		for (int i = 0; i < incidencias.size(); i++) {
			ContentValues values = new ContentValues();
			Incidencia inc = incidencias.get(i);

			values.put("id", inc.getId());
			values.put("tipo", inc.getTipo());
			values.put("tipoID", inc.getTipoId());

			if (db != null) {
				try {
					db.insertWithOnConflict("Incidencias", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					LogUtils.e("NFC_Error", "Error al insertar Incidencias " + e.getMessage());
				}
			} else {
				LogUtils.e("NFC_Error", "La base de datos no existe.");
			}
		}
		db.close();
	}

	public void actualizaClientes(ArrayList<Cliente> clientes) {
		db = dbhelper.getWritableDatabase();

		// No default row is added here, unlike the two other actualiza methods.
		db.execSQL("delete from clientes");
		for (int i = 0; i < clientes.size(); i++) {
			ContentValues values = new ContentValues();
			Cliente cli = clientes.get(i);

			values.put("id", cli.getId());
			values.put("nombre", cli.getNombre());

			if (db != null) {
				try {
					db.insertWithOnConflict("Clientes", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					LogUtils.e("NFC_Error", "Error al insertar Clientes " + e.getMessage());
				}
			} else {
				LogUtils.e("NFC_Error", "La base de datos no existe.");
			}
		}
		db.close();
	}

	public void actualizaTiposIncidencia(ArrayList<TipoIncidencia> incidencias) {
		db = dbhelper.getWritableDatabase();

		db.execSQL("delete from TiposIncidencia");
		// Adds a fixed row with id 0 ahead of the incoming types.
		db.execSQL("insert into tiposincidencia values (0,'No especificado')");
		for (int i = 0; i < incidencias.size(); i++) {
			ContentValues values = new ContentValues();

			values.put("id", incidencias.get(i).getId());
			values.put("tipo", incidencias.get(i).getNombre());

			if (db != null) {
				try {
					db.insertWithOnConflict("TiposIncidencia", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				} catch (Exception e) {
					LogUtils.e("NFC_Error", "Error al insertar TipoIncidencia " + e.getMessage());
				}
			} else {
				LogUtils.e("NFC_Error", "La base de datos no existe.");
			}
		}
		db.close();
	}

	public ArrayList<Departamento> getDeps() {
		LogUtils.i("CAD_getDeps", "Obteniendo deps de la bdd local");
		ArrayList<Departamento> deps = new ArrayList<>();

		try
		{
			db = dbhelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT id, nombre FROM departamentos", null);

			while (cur.moveToNext())
			{
				deps.add(new Departamento(cur.getLong(0), cur.getString(1)));
			}
			cur.close();
			db.close();
		}
		catch(SQLException e)
		{
			db.close();
			LogUtils.e("CAD_getAsigns", "ErrorSQL: \n" + e.getMessage());
		}
		catch(Exception e)
		{
			db.close();
			LogUtils.e("CAD_getAsigns", "Error: \n" + e.getMessage());
		}
		return deps;
	}

	/**
	 * Starts from true, so a failed query reports the dni as existing. The LIKE match ignores
	 * ASCII case.
	 */
	public boolean existeDni(String dni) {
		db = dbhelper.getReadableDatabase();

		boolean existe = true;
		if (db != null) {
			String sql = "Select * from operarios WHERE dni LIKE ?";
			try {
				Cursor c = db.rawQuery(sql, new String[]{String.valueOf(dni)});
				if (c.getCount() <= 0) {
					existe = false;
				}
				c.close();
			} catch (Exception e) {
				LogUtils.e("CAD_Count", "ERROR: " + e);
			}
		}
		db.close();
		return existe;
	}

	public ArrayList<TipoABC> getTiposABC()
	{
		LogUtils.i(TAG, "Obteniendo tipos de la bdd local");

		ArrayList<TipoABC> tipos = new ArrayList<>();
		// Index 0 is always a synthetic entry with id 0 whose name comes from a string resource,
		// so the list is never empty, even on error. Rows from the table follow, ordered by id.
		tipos.add(0, new TipoABC(0L, context.getString(R.string.sinstatus), 1));

		try
		{
			db = dbhelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM TiposABC ORDER BY id", null);

			while (cur.moveToNext())
			{
				tipos.add(TipoABC.newTipoFromCursor(cur));
			}
			cur.close();
		}
		catch(SQLException e)
		{
			LogUtils.e(TAG, "ErrorSQL: \n" + e.getMessage());
		}
		catch(Exception e)
		{
			LogUtils.e(TAG, "Error: \n" + e.getMessage());
		}
		finally
		{
			if(db != null)
			{
				db.close();
			}
		}
		return tipos;
	}

	public ArrayList<Cliente> getClientes()
	{
		LogUtils.i(TAG, "Obteniendo clientes de la bdd local");

		ArrayList<Cliente> clientes = new ArrayList<>();

		try
		{
			db = dbhelper.getReadableDatabase();
			Cursor cur = db.rawQuery("SELECT * FROM Clientes ORDER BY nombre", null);

			while (cur.moveToNext())
			{
				// SELECT * is read by position, so column 0 must be the id and column 1 the name.
				clientes.add(new Cliente(cur.getInt(0), cur.getString(1)));
			}
			cur.close();
		}
		catch(SQLException e)
		{
			LogUtils.e(TAG, "ErrorSQL: \n" + e.getMessage());
		}
		catch(Exception e)
		{
			LogUtils.e(TAG, "Error: \n" + e.getMessage());
		}
		finally
		{
			if(db != null)
			{
				db.close();
			}
		}
		return clientes;
	}

	/**
	 * Returns null when no server has that ip. If several match, the last one read is kept.
	 */
	public Servidor getServidorIp(String ip)
	{
		db = dbhelper.getWritableDatabase();
		String sql = "select * from servidores where ip = ?";
		Servidor serv = null;
		Cursor cur = db.rawQuery(sql, new String[]{String.valueOf(ip)});
		try
		{

			if (cur.moveToFirst())
			{
				do
				{
					serv = Servidor.newServidorFromCursor(cur);
					LogUtils.d(TAG, "getServidor -> Servidor: " + serv.getDominio());
				} while (cur.moveToNext());
			}
			else
			{
				LogUtils.d(TAG, "getServidor -> La ip no existe");
			}
		}
		catch (SQLException e)
		{
			LogUtils.e(TAG, "getServidor -> " + e);
		}
		finally
		{
			cur.close();
			db.close();
		}
		return serv;
	}

	/**
	 * Returns an empty list when the table has no rows.
	 */
	public ArrayList<Servidor> getServidores() {
		ArrayList<Servidor> servidores = new ArrayList<Servidor>();

		db = dbhelper.getWritableDatabase();
		String sql = "select * from servidores";
		Cursor cur = db.rawQuery(sql, null);
		try
		{
			if (cur.moveToFirst())
			{
				do
				{
					servidores.add(Servidor.newServidorFromCursor(cur));
				} while (cur.moveToNext());
			}
			else
			{
				LogUtils.d(TAG, "getServidor -> La ip no existe");
			}
		}
		catch (SQLException e)
		{
			LogUtils.e(TAG, "getServidor -> " + e);
		}
		finally
		{
			cur.close();
			db.close();
		}
		return servidores;
	}

	/**
	 * Sets estado 0 on readings and produced incidents dated after one month ago. For produced
	 * incidents, 0 is the state recorreIncidenciasProducidas sends, so these are sent again on its
	 * next run. The compare is textual: a value on the boundary day such as "YYYY-MM-DD 08:00" is
	 * greater than the bare "YYYY-MM-DD" from date(), so it is included.
	 */
	public void recuperaDatos(){
		String sql = "";

		db = dbhelper.getWritableDatabase();

		sql = "update lecturas set estado = 0 where fechaLocal > date('now','-1 month')";
		db.execSQL(sql);

		sql = "update incidencias_producidas set estado = 0 where fecha > date('now','-1 month')";
		db.execSQL(sql);
		db.close();
	}
}
