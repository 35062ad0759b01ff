/*
 * Holds one incidence raised by a user, with its type, description, local and GMT dates, position,
 * photo path, tag and send state, and turns it into ContentValues for a database row. One
 * constructor starts estado at 0 for a newly produced incidence, while the other takes estado as
 * given, for an incidence rebuilt with a known state. getValues is the bridge to storage, so its
 * keys must match the column names of the table it is written to.
 */
package com.midavex.clases;

import android.content.ContentValues;

/**
 * 	Clase IncidenciaProducida. Representa una incidencia 
 * que ha sido provocada por un usuario y debe ser enviada a la WS.
 */
public class IncidenciaProducida {

	private double latitud;
	private double longitud;
	private String usuario;
	private String fechaLocal;
	private String fechaGMT;
	private int estado; //Valor que indica su estado. Si no ha sido enviado o ya recibida confirmación del servidor.
	private String incidencia; //Descripción de la incidencia.
	private String urlFoto;
	private String tag;
	//Tipo de incidencia.
	private int tipo;
	
	/**
	 * Constructor para incidencia con información que se deba enviar.
	 */
	public IncidenciaProducida(int tipo, String incidencia, String fecha, String fechaGMT, double latitud,
			double longitud, String usuario, String urlFoto, String tag){
		this.tipo = tipo;
		this.fechaLocal = fecha;
		this.fechaGMT = fechaGMT;
		this.latitud = latitud;
		this.longitud = longitud;
		this.usuario = usuario;
		// Estado is fixed at 0 here; the other constructor or setEstado is needed to start from
		// any other state.
		this.estado=0;
		this.incidencia=incidencia;
		this.urlFoto=urlFoto;
		this.tag=tag;
	}
	
	/**
	 * Constructor para incidencia con un estado dado.
	 */
	public IncidenciaProducida(int tipo, String incidencia, String fecha, String fechaGMT, double latitud,
			double longitud, String usuario, String urlFoto, int estado, String tag){
		this.tipo = tipo;
		this.fechaLocal = fecha;
		this.fechaGMT = fechaGMT;
		this.latitud = latitud;
		this.longitud = longitud;
		this.usuario = usuario;
		this.estado=estado;
		this.incidencia=incidencia;
		this.urlFoto=urlFoto;
		this.tag=tag;
	}
	
	public double getLatitud() {
		return latitud;
	}
	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}
	public double getLongitud() {
		return longitud;
	}
	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}
	
	public String getUsuario() {
		return usuario;
	}
	public void setUsuario(String operario) {
		this.usuario = operario;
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
	
	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public String getIncidencia() {
		return incidencia;
	}

	public void setIncidencia(String incidencia) {
		this.incidencia = incidencia;
	}

	public String getUrlFoto() {
		return urlFoto;
	}

	public void setUrlFoto(String urlFoto) {
		this.urlFoto = urlFoto;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTipo() {
		return tipo;
	}

	public void setTipo(int tipo) {
		this.tipo = tipo;
	}

	/**
	 * Keys are column names, not field names: the description goes under descripcion and the photo
	 * path under foto. A null string field is stored as a null value rather than skipped.
	 */
	public ContentValues getValues() {	
		ContentValues cv = new ContentValues();
		// Both dates are stored exactly as passed in; nothing here formats or checks them.
		cv.put("fecha", getFechaLocal());
		cv.put("fechaGMT", getFechaGMT());
		cv.put("latitud", getLatitud());
		cv.put("longitud", getLongitud());
		cv.put("descripcion", getIncidencia());
		cv.put("foto", getUrlFoto());
		cv.put("usuario", getUsuario());
		cv.put("estado",getEstado());
		cv.put("tag",getTag());
		cv.put("tipo", getTipo());
		
		return cv;
	} 
	
}
