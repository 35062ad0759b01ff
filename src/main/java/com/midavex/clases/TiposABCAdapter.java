/*
 * Supplies TipoABC entries to a list or spinner, one text row per entry: position 0 shows only its
 * name in blue, every other position shows "id - name" in black. Rows are inflated once and
 * recycled, with their TextView kept in a ViewHolder tag.
 */
package com.midavex.clases;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.midavex.nfc.R;

import java.util.ArrayList;

public class TiposABCAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<TipoABC> tiposABC;

    public TiposABCAdapter(Activity activity, LayoutInflater inflater, ArrayList<TipoABC> tiposABC) {
        this.inflater = inflater;
        this.tiposABC = tiposABC;
    }

    @Override
    public int getCount() {
        return tiposABC.size();
    }

    @Override
    public TipoABC getItem(int position) {
        return tiposABC.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the list position, not the TipoABC id.
        return position;
    }

    static class ViewHolder {
        TextView nombre;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A null convertView means there is no row to recycle; the new row stores its holder as a
        // tag so later reuse skips findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_simple_element, null, true);
            // Optimización con un ViewHolder.
            holder = new ViewHolder();
            holder.nombre = (TextView) convertView.findViewById(R.id.texto_elemento);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TipoABC tipoABC = tiposABC.get(position);
        // E.g. with entries (1, "A") and (4, "B"), the rows read "A" and "4 - B".
        if (position == 0) {
            holder.nombre.setTextColor(Color.BLUE);
            holder.nombre.setText(tipoABC.getNombre());
        } else {
            // Set again, since a recycled row 0 would keep its blue.
            holder.nombre.setTextColor(Color.BLACK);
            holder.nombre.setText(tipoABC.getIdNombre());
        }

        return convertView;
    }
}
