package com.midavex.auxlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Clase SINGLETON que contendrá las preferencias de usuario (Settings)
 * y los datos del usuario.
 */
public class Sesion {

    /**
     * Created lazily by the first GetInstance call and kept for the life of the process.
     */
    private static Sesion mSesion = null;

    private final SharedPreferences sp;
    private SharedPreferences.Editor spEditor;
    private final String TAG = "Sesion";

    private Sesion(Context ctx) {
        // Uses the app's default preferences file, so the keys in ID share one namespace with
        // anything else stored there.
        sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Devolver una única instancia de esta clase
     *
     * @param context Contexto
     * @return Haya una instancia, o crea una si no existe
     */
    public static Sesion GetInstance(Context context) {
        // Only the first caller's context builds the instance; later calls get the same object
        // whatever context they pass.
        if (mSesion == null)
            mSesion = new Sesion(context);
        return Sesion.mSesion;
    }

    /**
     * Devolver si se desea mantener al cliente o bien se pide antes de leer
     *
     * @return Desde sharedpreferences el valor de mantenercliente
     */
    public boolean getMantenerCliente() {
        // Defaults to true when never stored, as do the other three flags read with true below.
        return sp.getBoolean(Sesion.ID.MANTENER, true);
    }

    /**
     * Establecer si se debe conservar el Cliente o no
     *
     * @param mantener Si se quiere mantener el mismo cliente
     */
    public void setMantenerCliente(boolean mantener) {
        // Each setter takes a fresh editor; apply() updates memory at once and writes to disk
        // asynchronously, so a following get already sees the value.
        spEditor = sp.edit();
        spEditor.putBoolean(ID.MANTENER, mantener);
        spEditor.apply();
    }

    /**
     * Devolver si se quieren pedir novedades
     *
     * @return Desde sharedprences el valor
     */
    public boolean getPedirNovedades() {
        return sp.getBoolean(Sesion.ID.NOVEDADES, true);
    }

    /**
     * Pedir las Novedades o no hacerlo
     *
     * @param pedir pedir o no pedir Novedades
     */
    public void setPedirNovedades(boolean pedir) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.NOVEDADES, pedir);
        spEditor.apply();
    }

    /**
     * Devolver si se quiere que el dispositivo pida el status (correcto)
     *
     * @return Desde sharedpreferences el valor
     */
    public boolean getPedirStatus() {
        return sp.getBoolean(Sesion.ID.STATUS, true);
    }

    /**
     * Establecer el valor de Pedir Status para los tags
     *
     * @param pedir Pedir o no el status a los tags
     */
    public void setPedirStatus(boolean pedir) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.STATUS, pedir);
        spEditor.apply();
    }

    /**
     * Devolver si se quiere comprobar la conexion al servidor o no
     *
     * @return Desde sharedpreferences el valor de comprobarconexion
     */
    public boolean getComprobarConexion() {
        return sp.getBoolean(Sesion.ID.CONEXION, true);
    }

    /**
     * Establecer si se debe comprobar la conexion con el servidor
     *
     * @param pedir valor
     */
    public void setComprobarConexion(boolean pedir) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.CONEXION, pedir);
        spEditor.apply();
    }

    /**
     * Devolver el server al que se conecta el dispositivo
     *
     * @return Desde sharedpreferences el server al que se conecta
     */
    public String getServer() {
        // An empty string means no server has been set.
        return sp.getString(Sesion.ID.SERVER, "");
    }

    /**
     * Establecer el server al que se conecta el dispositivo
     *
     * @param server Server al que se conecta
     */
    public void setServer(String server) {
        spEditor = sp.edit();
        spEditor.putString(ID.SERVER, server);
        spEditor.apply();
    }

    /**
     * devolver el numero de serie al que está suscrito el dispositivo
     *
     * @return desde sharedpreferences
     */
    public String getNserie() {
        // Unlike the other string getters, the unset value here is "none", not an empty string.
        return sp.getString(Sesion.ID.NSERIE, "none");
    }

    /**
     * Actualizar el numero de serie con el valor indicado
     *
     * @param nserie Nuevo numero de serie al que suscribir el dispositivo
     */
    public void setNserie(String nserie) {
        spEditor = sp.edit();
        spEditor.putString(ID.NSERIE, nserie);
        spEditor.apply();
    }

    /**
     * Devuelve el cliente utilizado por defecto para las lecturas
     *
     * @return desde sharedpreferences el cliente por defecto
     */
    public String getCliente() {
        return sp.getString(Sesion.ID.CLIENTE, "");
    }

    /**
     * Actualizar el cliente por defecto de la aplicacion
     *
     * @param cliente Nombre del cliente por defecto
     */
    public void setCliente(String cliente) {
        spEditor = sp.edit();
        spEditor.putString(Sesion.ID.CLIENTE, cliente);
        spEditor.apply();
    }

    public String getNombreOperario() {
        return sp.getString(Sesion.ID.OPERARIO, "");
    }

    public void setNombreOperario(String usuario) {
        spEditor = sp.edit();
        spEditor.putString(Sesion.ID.OPERARIO, usuario);
        spEditor.apply();
    }

    /**
     * Devolver el uid del usuario
     *
     * @return Desde sharedpreferences, devolver el uid
     */
    public int getUID() {
        // -1 marks that no uid has been stored.
        return sp.getInt(Sesion.ID.UID, -1);
    }

    /**
     * Establecer el uid del usuario en sharedpreferences
     *
     * @param uid El uid del usuario
     */
    public void setUID(int uid) {
        spEditor = sp.edit();
        spEditor.putInt(Sesion.ID.UID, uid);
        spEditor.apply();
    }

    public int getCrear() {
        // Both crear and sustituir read as 0 until set.
        return sp.getInt(Sesion.ID.CREAR, 0);
    }

    public void setCrear(int crear) {
        spEditor = sp.edit();
        spEditor.putInt(Sesion.ID.CREAR, crear);
        spEditor.apply();
    }

    public int getSustituir() {
        return sp.getInt(Sesion.ID.SUSTITUIR, 0);
    }

    public void setSustituir(int sustituir) {
        spEditor = sp.edit();
        spEditor.putInt(Sesion.ID.SUSTITUIR, sustituir);
        spEditor.apply();
    }

    public int getDelegacion() {
        // -1 marks that no delegation has been stored.
        return sp.getInt(Sesion.ID.DELEGACION, -1);
    }

    public void setDelegacion(int delegacion) {
        spEditor = sp.edit();
        spEditor.putInt(Sesion.ID.DELEGACION, delegacion);
        spEditor.apply();
    }

    public String getUser() {
        return sp.getString(Sesion.ID.USER, "");
    }

    public void setUser(String user) {
        spEditor = sp.edit();
        spEditor.putString(Sesion.ID.USER, user);
        spEditor.apply();
    }

    public long getClienteId() {
        // Stored as a long; reading this key with getInt would throw ClassCastException, so each
        // key must keep one type.
        return sp.getLong(Sesion.ID.IDCLIENTE, -1L);
    }

    public void setClienteId(long id) {
        spEditor = sp.edit();
        spEditor.putLong(Sesion.ID.IDCLIENTE, id);
        spEditor.apply();
    }

    public String getTLicencia() {
        // Returns "PYME" until a licence type is stored.
        return sp.getString(Sesion.ID.TLICENCIA, "PYME");
    }

    public void setTLicencia(String tLicencia) {
        spEditor = sp.edit();
        spEditor.putString(Sesion.ID.TLICENCIA, tLicencia);
        spEditor.apply();
    }

    public String getAndroidID() {
        return sp.getString(ID.ANDROID_ID, "");
    }

    public void setAndroidID(String android_id) {
        spEditor = sp.edit();
        spEditor.putString(ID.ANDROID_ID, android_id);
        spEditor.apply();
    }

    public String getImei() {
        return sp.getString(ID.IMEI, "");
    }

    public void setImei(String imei) {
        spEditor = sp.edit();
        spEditor.putString(ID.IMEI, imei);
        spEditor.apply();
    }

    public boolean getPedirTemp() {
        // This and the following boolean flags default to false, so privacy counts as not accepted
        // until explicitly set.
        return sp.getBoolean(Sesion.ID.TEMP, false);
    }

    public void setPedirTemp(boolean pedirTemp) {
        spEditor = sp.edit();
        spEditor.putBoolean(Sesion.ID.TEMP, pedirTemp);
        spEditor.apply();
    }

    public boolean aceptadaPrivacidad() {
        return sp.getBoolean(ID.PRIVACIDAD, false);
    }

    public void setAceptadaPrivacidad(boolean ok) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.PRIVACIDAD, ok);
        spEditor.apply();
    }

    public void setAceptadaPublicidad(boolean ok) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.PUBLICIDAD, ok);
        spEditor.apply();
    }

    public boolean getPedirObservaciones() {
        return sp.getBoolean(ID.OBSERVACIONES, false);
    }

    public void setPedirObservaciones(boolean observaciones) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.OBSERVACIONES, observaciones);
        spEditor.apply();
    }

    public boolean isClienteManual() {
        return sp.getBoolean(ID.CLIENTE_MANUAL, false);
    }

    public void setClienteManual(boolean manual) {
        spEditor = sp.edit();
        spEditor.putBoolean(ID.CLIENTE_MANUAL, manual);
        spEditor.apply();
    }

    /**
     * These strings are the persisted key names; renaming one leaves old values unread and the
     * getter falls back to its default. OPERARIO maps to "usuario" and USER to "user", which are
     * separate keys.
     */
    private static class ID{

        static final String USER = "user";
        static final String NSERIE = "nserie";
        static final String MANTENER = "mantenercliente";
        static final String NOVEDADES = "pedirNovedades";
        static final String IMEI = "imei";
        static final String OPERARIO = "usuario";
        static final String SERVER = "server";
        static final String CONEXION = "comprobarConexion";
        static final String CLIENTE = "cliente";
        static final String IDCLIENTE = "idCliente";
        static final String UID = "uid";
        static final String CREAR = "crear";
        static final String SUSTITUIR = "sustituir";
        static final String DELEGACION = "delegacion";
        static final String STATUS = "status";
        static final String TLICENCIA = "tLicencia";
        static final String LOCATION = "lastLocation";
        static final String ANDROID_ID = "android_id";
        static final String TEMP = "temp";
        static final String PRIVACIDAD = "privacidad";
        static final String PUBLICIDAD = "publicidad";
        static final String OBSERVACIONES = "observaciones";
        static final String CLIENTE_MANUAL = "clienteManual";
    }

}
