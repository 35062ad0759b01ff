/*
 * Shows operarios in a searchable list with name, ID number and photo. The given list is sorted by
 * name in place when the adapter is built. The filter then publishes new lists that match the
 * typed text against name or ID number. Rows read from operariosFiltrados, which starts as that
 * sorted list, and each filter result replaces it and triggers a redraw.
 */
package com.midavex.clases;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavex.nfc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OperariosSpinnerAdapter extends BaseAdapter implements Filterable {

    private final Activity activity;
    private final LayoutInflater inflater;
    private ArrayList<Operario> operarios;
    private ArrayList<Operario> operariosFiltrados;
    private Filter filter;

    public OperariosSpinnerAdapter(Activity activity, LayoutInflater inflater, ArrayList<Operario> datos) {
        this.activity = activity;
        // The list is sorted in place and returned, so operarios and operariosFiltrados end up as
        // the same sorted list.
        this.operarios = datos;
        this.inflater = inflater;
        this.operarios = ordenarOperarios(operarios);
        this.operariosFiltrados = datos;
    }

    private ArrayList<Operario> ordenarOperarios(ArrayList<Operario> operarios) {
        // Names are compared with String.compareTo, which orders by character code, so every
        // upper-case initial sorts before every lower-case one.
        Collections.sort(operarios, new Comparator<Operario>() {
            @Override
            public int compare(Operario o1, Operario o2) {
                return o1.getNombre().compareTo(o2.getNombre());
            }
        });

        return operarios;
    }


    @Override
    public int getCount() {

        return operariosFiltrados.size();
    }

    @Override
    public Object getItem(int position) {

        return operariosFiltrados.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The id is just the position, so it shifts whenever a filter changes the rows.
        return position;
    }

    static class ViewHolder {
        TextView nombre;
        ImageView foto;
        TextView dni;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // A new row is inflated only when none is recycled, and the holder cached in its tag
        // avoids repeated findViewById calls.
        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.elemento_spinner_op, null, true);
            holder = new ViewHolder();

            holder.nombre = (TextView) rowView.findViewById(R.id.nombreOperarioSP_TV);
            holder.foto = (ImageView) rowView.findViewById(R.id.fotoSP_IV);
            holder.dni = (TextView) rowView.findViewById(R.id.dniSP_TV);


            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        Operario op = operariosFiltrados.get(position);

        holder.nombre.setText(op.getNombre());
        holder.dni.setText(op.getDni());

        // A photo equal to "-3" shows the generic drawable. Any other value is decoded from
        // Base64, and a decode that yields null leaves the image empty.
        if (!op.getFoto().equals("-3")) {
            Bitmap b = decodeBase64(op.getFoto());
            holder.foto.setImageBitmap(b);
        } else {
            holder.foto.setImageResource(R.drawable.foto_generica);
        }
        return rowView;
    }

    private Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    @Override
    public Filter getFilter() {

        // One Filter serves every call, so a newer text cancels an older one still pending and
        // the results shown match the last text.
        if (filter == null) filter = new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {

                FilterResults results = new FilterResults();
                // Empty or null text publishes the full sorted list itself.
                if (charSequence == null || charSequence.length() == 0) {
                    results.values = operarios;
                    results.count = operarios.size();
                } else {
                    ArrayList<Operario> filterResultsData = new ArrayList<Operario>();
                    for (Operario op : operarios) {
                        // An operario matches if the lower-cased text occurs in its name or its
                        // dni. A null name falls through to the dni test, so "12" matches dni
                        // "12345678Z" even without a name. Each operario is added at most once.
                        if(op.getNombre() != null) {
                            if (op.getNombre().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                filterResultsData.add(op);
                            }
                            else if(op.getDni() != null && op.getDni().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                                filterResultsData.add(op);
                            }
                        }
                        else if(op.getDni() != null && op.getDni().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filterResultsData.add(op);
                        }

                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // This runs on the UI thread after the worker-thread filtering, then redraws the
                // list.
                operariosFiltrados = (ArrayList<Operario>) filterResults.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }


}
