package com.midavex.clases;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.midavex.nfc.R;

import java.util.ArrayList;

/**
 * Adaptador para el spinnwer de los departamentos.
 */
public class DepartamentosSpinnerAdapter extends ArrayAdapter<String> {

	private Activity context;
	//Lista de departamentos.
	private ArrayList<String> data;

	/**
	 * Only the drop-down rows are customised. The closed spinner uses ArrayAdapter's own view
	 * built from textViewResourceId.
	 */
	public DepartamentosSpinnerAdapter(Activity context, int textViewResourceId, ArrayList<String> data) {
		super(context, textViewResourceId, data);
		this.context = context;
		this.data = data;
	}

	/**
	 * Vista de cada elemento del desplegable.
	 */
	@Override
	public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
		if (cnvtView == null){
			// Inflates with prnt's layout params but without attaching, since the spinner adds the
			// row itself.
			cnvtView = this.context.getLayoutInflater().inflate(R.layout.elemento_spinner_dep, prnt, false);
		}
		//Se obtiene el departamento de la posición.
		String p = data.get(position);
		// A null entry leaves whatever text a recycled view already had.
		if (p != null){
			//Se marca el texto con el elemento.
			((TextView)cnvtView.findViewById(R.id.nombre_dep)).setText(p);
		}
		return cnvtView;
	}
}
