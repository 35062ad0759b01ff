package com.midavex.clases;

/**
 * Cliente (actividad) al que se asocian las lecturas.
 */
public class Cliente {

	private int id;
	private String nombre;

	public Cliente(int id, String nombre) {
		this.id = id;
		this.nombre = nombre;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}
}
