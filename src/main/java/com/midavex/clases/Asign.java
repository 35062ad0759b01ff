package com.midavex.clases;

/**
 * Clase Asign.
 * Representa las asignaciones entre colgadores(OP) y TAGs, 
 */
public class Asign {
	
	private long idOp;
	private String tag;
	
	/**
	 * Constructor.
	 */
	public Asign(long idOp,String t){
		this.idOp=idOp;
		this.tag=t;
	}

	/**
	 * Get la id OP asociada.
	 */
	public long getIdOp(){
		return idOp;
	}

	/**
	 * Get el TAG asociado.
	 */
	public String getTag(){
		return tag;
	}

	/**
	 * 	Compara las asignaciones.
	 */
	public boolean equals(Asign a){
		// Equal only when both the OP id and the tag match. this.tag must not be null, or this
		// throws.
		return (this.idOp==a.getIdOp() && this.tag.equals(a.getTag()));
	}
	
	@Override
	public String toString(){
		return "OP: "+idOp+", TAG: "+tag;
	}
	
}
