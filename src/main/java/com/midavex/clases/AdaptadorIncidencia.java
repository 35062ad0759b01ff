/*
 * Shows a list of Incidencia objects in a list or spinner, one row per item, with the row's
 * lbNombre text set to the incidence's type. The same list goes to the ArrayAdapter superclass,
 * which supplies the row count, while both view methods read each item straight from the field.
 */
package com.midavex.clases;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midavex.nfc.R;

import java.util.ArrayList;

/**
 * 	Adaptador para la lista de incidencias.
 */
public class AdaptadorIncidencia extends ArrayAdapter {
	Activity context;
	ArrayList<Incidencia> incidencias;
	
	public AdaptadorIncidencia(Activity context, ArrayList<Incidencia> incidencias) {
		super(context, R.layout.cliente_desp, incidencias);
		this.context = context;
		this.incidencias = incidencias;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated from cliente_desp on every call, so convertView is never reused.
		View item = context.getLayoutInflater().inflate(R.layout.cliente_desp, null);
		
		TextView lbNombre = (TextView) item.findViewById(R.id.lbNombre);
		lbNombre.setText(incidencias.get(position).getTipo());
		
		return(item);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View item = context.getLayoutInflater().inflate(R.layout.cliente_desp, null);
		
		TextView lbNombre = (TextView) item.findViewById(R.id.lbNombre);
		lbNombre.setText(incidencias.get(position).getTipo());
		
		return(item);
	}
	
	/**
	 * Devuelve las incidencias asociadas al adaptador.
	 * @return	Las incidencias asociadas.
	 */
	public ArrayList<Incidencia> getIncidencias(){
		return incidencias;
	}
}
