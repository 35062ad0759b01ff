package com.midavex.clases;

/**
 * Incidencia que se puede notificar, dentro de su tipo.
 */
public class Incidencia {

	private int id;
	private String tipo;
	private int tipoId;

	public Incidencia(int id, String tipo, int tipoId) {
		this.id = id;
		this.tipo = tipo;
		this.tipoId = tipoId;
	}

	public int getId() {
		return id;
	}

	public String getTipo() {
		return tipo;
	}

	public int getTipoId() {
		return tipoId;
	}
}
