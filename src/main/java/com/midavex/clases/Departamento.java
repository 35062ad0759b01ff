package com.midavex.clases;

/**
 * Departamento de los operarios.
 */
public class Departamento {

	private long id;
	private String nombre;

	public Departamento(long id, String nombre) {
		this.id = id;
		this.nombre = nombre;
	}

	public long getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	/**
	 * Equal when both the id and the name match, as Asign.equals does.
	 */
	public boolean equals(Departamento d) {
		return (this.id == d.getId() && this.nombre.equals(d.getNombre()));
	}
}
