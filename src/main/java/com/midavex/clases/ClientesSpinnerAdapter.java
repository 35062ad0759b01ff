package com.midavex.clases;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.midavex.nfc.R;

import java.util.ArrayList;

/**
 * Adaptador para el desplegable de los clientes/lotes.
 */
public class ClientesSpinnerAdapter extends BaseAdapter implements Filterable {

	//Clientes asociados.
	private ArrayList<Cliente> clientes;
	private final LayoutInflater inflater;
	private ArrayList<Cliente> clientesFiltrados;
	private Filter filter;
	
	public ClientesSpinnerAdapter(LayoutInflater inflater, ArrayList<Cliente> clientes){
		this.clientes=clientes;
		this.inflater=inflater;
		// Unfiltered, both fields point to the same list, not a copy.
		this.clientesFiltrados=clientes;
	}
	
	@Override
	public int getCount() {
		return clientesFiltrados.size();
	}

	@Override
	public Object getItem(int position) {
		return clientesFiltrados.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position in the filtered list, so it changes whenever the filter does.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
	    // The holder is created once per inflated view and found again through the view tag when
	    // Android hands back a recycled row.
	    if (view == null) {
	        view = inflater.inflate(R.layout.elemento_spinner, null, true);
	        viewHolder = new ViewHolder();
	        viewHolder.nombre = (TextView) view.findViewById(R.id.lbNombre);
	        view.setTag(viewHolder);
	    } else {
	        viewHolder = (ViewHolder) view.getTag();
	    }
	    
	    Cliente c = clientesFiltrados.get(position);
	    viewHolder.nombre.setText(c.getNombre());
	    return view;
	}

	@Override
	public Filter getFilter() {
		// One Filter serves every call, so a newer text cancels an older one still pending and the
		// results shown match the last text. performFiltering runs off the UI thread and
		// publishResults runs on it.
		if (filter == null) filter = new Filter(){

			@Override
			protected FilterResults performFiltering(CharSequence filtro) {
				FilterResults fr = new FilterResults();
				
				// A null or empty filter restores the full list.
				if (filtro == null || filtro.length() == 0) {
                    fr.values = clientes;
                    fr.count = clientes.size();
                } else {
                    // Compara por el nombre del cliente.
                    ArrayList<Cliente> nombres = new ArrayList<Cliente>();
                    
                    for (Cliente c : clientes) {
                        // Case-insensitive substring match on the name. Clients with a null name
                        // never match a non-empty filter.
                        if (c.getNombre()!= null && c.getNombre().toLowerCase().contains((filtro.toString().toLowerCase()))) {
                        	nombres.add(c);
                        }
                    }
                    //Una vez se filtra, se devuelve el nuevo valor.
                    fr.values = nombres;
                    fr.count = nombres.size();
                }
                return fr;
			}

			@Override
			protected void publishResults(CharSequence filtro, FilterResults fr) {
				//Se notifica  el nuevo resultado.
                clientesFiltrados = (ArrayList<Cliente>) fr.values;
                // Swaps the list that getCount, getItem and getView read, then redraws.
                notifyDataSetChanged();
			}
			
		};
		return filter;
	}
	
	//Mantiene las vistas de cada elemento para reutilizarlas.
	static class ViewHolder {
		TextView nombre;
	}
}
