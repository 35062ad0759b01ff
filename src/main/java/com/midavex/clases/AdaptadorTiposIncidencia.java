/*
 * Shows a list of TipoIncidencia objects in a list or spinner, one row per item, labelled with the
 * type's name in lbNombre. The same list goes to the ArrayAdapter superclass, which supplies the
 * row count, and getView and getDropDownView build identical rows for the closed and open states.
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
 * 	Adaptador para la lista de tipos de incidencia.
 */
public class AdaptadorTiposIncidencia extends ArrayAdapter {
	Activity context;
	ArrayList<TipoIncidencia> tipos;
	
	public AdaptadorTiposIncidencia(Activity context, ArrayList<TipoIncidencia> tipos) {
		super(context, R.layout.cliente_desp, tipos);
		this.context = context;
		this.tipos = tipos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = context.getLayoutInflater().inflate(R.layout.cliente_desp, null);
		
		TextView lbNombre = (TextView) item.findViewById(R.id.lbNombre);
		lbNombre.setText(tipos.get(position).getNombre());
		
		return(item);
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// As in getView, a fresh row is inflated every time and convertView is ignored.
		View item = context.getLayoutInflater().inflate(R.layout.cliente_desp, null);
		
		TextView lbNombre = (TextView) item.findViewById(R.id.lbNombre);
		lbNombre.setText(tipos.get(position).getNombre());
		
		return(item);
	}
	
	/**
	 * Devuelve los tipos de incidencia asociados al adaptador.
	 * @return	Los tipos de incidencia asociados.
	 */
	public ArrayList<TipoIncidencia> getTipos(){
		return tipos;
	}
}
