package com.midavex.clases;

import android.content.ContentValues;

/**
 * Clase Lectura.
 * Representa todos los campos necesarios para enviar una lectura al servidor.
 *
 */
public class Lectura { 
	
	//Identificador de BBDD.
	private long id;

	private String tag_id;
	private String fechaLocal;
	private String fechaGMT;
	private double latitud;
	private double longitud;
	private String usuario;
	private long status; //Si se ha comprobado la integridad de la lectura.
	private boolean isGps; //Si proviene de un GPS.
	private long estado; //Valor que indica su estado. Si no ha sido enviado o ya recibida confirmación del servidor.
	private boolean manual;
	private long cliente;
	//Indica si el tag es compatible.
	private boolean fiable;
	//Información del operario.
	private Operario operario;
	//Observaciones referentes a la lectura.
	private String observaciones;
	
	public long getId(){
		return this.id;
	}
	public void setId(int id){
		this.id = id;
	}
	
	public boolean isManual(){
		return manual;
	}
	public void setManual(boolean manual){
		this.manual = manual;
	}
	public boolean isGps(){
		return isGps;
	}
	public void setIsGps(boolean isGps){
		this.isGps = isGps;
	}
	/**
	 * Constructor por defecto.
	 */
	public Lectura(){}
	
	/**
	 * Constructor estándar para las lecturas.
	 */
	public Lectura(String tag_id, String fecha, String fechaGMT, double latitud, double longitud, String usuario, 
			long status, boolean isGps, Boolean fiable){
		this.tag_id=tag_id;
		this.fechaLocal=fecha;
		this.fechaGMT = fechaGMT;
		this.latitud=latitud;
		this.longitud=longitud;
		this.usuario=usuario;
		// New readings start at estado 0, the same initial state as IncidenciaProducida.
		this.estado=0;
		// status records the integrity check and is separate from estado, the send state. The
		// caller supplies only status.
		this.status=status;
		this.isGps = isGps;
		//El operario asociado puede no existir.
		operario = null;
		// fiable is unboxed here, so a null Boolean throws NullPointerException.
		this.fiable = fiable;
		//Sin cliente asociado: -1.
		cliente = -1;
	}
	
	
	/**
	 * Obtiene la información de Cliente asociada.
	 * @return	Un valor long como id.
	 */
	public long getCliente(){
		return cliente;
	}
	
	/**
	 * Asocia un identificador a cliente.
	 * @param cl	Identificador del cliente.
	 */
	public void setCliente(long cl){
		cliente = cl;
	}
	
	public double getLatitud(){
		return this.latitud;
	}
	
	public void setLatitud(double l){
		this.latitud=l;
	}
	
	public double getLongitud(){
		return this.longitud;
	}
	
	public void setLongitud(double l){
		this.longitud=l;
	}
	
	public String getUsuario(){
		return usuario;
	}
	
	public void setUsuario(String u){
		this.usuario=u;
	}
	
	public String getTag_id() {
		return tag_id;
	}
	
	public void setTag_id(String tag_id) {
		this.tag_id = tag_id;
	}

	public String getFechaLocal() {
		return fechaLocal;
	}

	public void setFechaLocal(String fecha) {
		this.fechaLocal = fecha;
	}

	public String getFechaGMT() {
		return fechaGMT;
	}

	public void setFechaGMT(String fechaGMT) {
		this.fechaGMT = fechaGMT;
	}
	
	public long getEstado() {
		return estado;
	}

	public void setEstado(long estado) {
		this.estado = estado;
	}

	public void setStatus(long s){
		this.status=s;
	}
	
	public long getStatus(){
		return this.status;
	}
	
	public boolean esFiable(){
		return fiable;
	}
	
	public void setFiable(boolean fiable){
		this.fiable = fiable;
	}

	/**
	 * 	Parte la fecha local de la lectura y devuelve la parte de la fecha.
	 * @return	La fecha, o vacío si no hay fecha.
	 */
	public String getFechaLocalSplit() {
		if (fechaLocal != null){
			// Splits on spaces and keeps the first token, so a value with no space is returned
			// whole. For the form "yyyy-MM-dd HH:mm:ss" this is the "yyyy-MM-dd" part.
			return fechaLocal.split(" ")[0];
		} else{
			return "";
		}
	}
	
	/**
	 * 	Parte la fecha local de la lectura y devuelve la parte de la hora.
	 * @return	La hora, o vacío si no hay fecha.
	 */
	public String getHoraLocalSplit() {
		if (fechaLocal != null){
			// Needs at least one space in fechaLocal, otherwise index 1 throws
			// ArrayIndexOutOfBoundsException. With several spaces, only the second token is
			// returned.
			return fechaLocal.split(" ")[1];
		} else{
			return "";
		}
	}
	
	/**
	 * Obtiene el operario asociado a la lectura.
	 * @return	Un operario.
	 */
	public Operario getOperario(){
		return operario;
	}
	
	/**
	 * Asocia un operario a la lectura.
	 * @param o	El operario asociado a la lectura.
	 */
	public void setOperario(Operario o){
		operario = o;
	}
	
	/**
	 * Obtiene las observaciones referentes a la lectura.
	 * @return	Las observaciones sobre la lectura.
	 */
	public String getObservaciones(){
		return observaciones;
	}
	
	/**
	 * Asocia unas observaciones a la lectura producida.
	 * @param observaciones	Las observaciones referentes.
	 */
	public void setObservaciones(String observaciones){
		this.observaciones = observaciones;
	}
	
	/*
	 * Obtiene los valores de una lectura para ser introducidos en la bbdd.
	 */
	public ContentValues getValues() {	
		ContentValues cv = new ContentValues();
		// Requires setOperario first. Both constructors leave operario null, so this call would
		// throw NullPointerException.
		cv.put("operario", getOperario().getId());
		cv.put("tag", getTag_id());
		cv.put("fechaLocal", getFechaLocal());
		cv.put("fechaGMT", getFechaGMT());
		cv.put("latitud", getLatitud());
		cv.put("longitud", getLongitud());
		cv.put("usuario", getUsuario());
		cv.put("status",getStatus());
		cv.put("estado",getEstado());	
		cv.put("fiable",esFiable());
		cv.put("isGps",isGps());
		cv.put("manual",isManual());
		// cliente is -1 after the full constructor but 0 after the default one, unless setCliente
		// was called.
		cv.put("cliente", getCliente());
		cv.put("observaciones", getObservaciones());
		return cv;
	}
}
