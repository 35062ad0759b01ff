/*
 * Shows readings (Lectura) as list rows and filters them by operario name. Each row's look depends
 * on the reading's state: two error states, one pending state, and any other state, which shows
 * the operario's name, department and photo. The adapter holds the full list and a filtered list.
 * Both start as the same list, and the Filter swaps in a new filtered list and redraws. Photos
 * come from the operario as Base64 text, are decoded here and drawn as a rounded avatar, and only
 * when the adapter was built with mostrarImagenes set.
 */
package com.midavex.clases;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.midavex.auxlib.RoundedAvatarDrawable;
import com.midavex.nfc.R;

import java.util.ArrayList;

public class LecturasListViewAdapter extends BaseAdapter implements Filterable {
    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Full set of readings that filtering searches. It is never replaced after construction.
     */
    private ArrayList<Lectura> lecturas;
    /**
     * Rows actually shown. getCount, getItem and getView all read this list, not lecturas.
     */
    private ArrayList<Lectura> lecturasFiltradas;
    private static SharedPreferences preferences;
    private boolean mostrarImagenes;
    private Filter filter;

    public LecturasListViewAdapter(Activity activity, LayoutInflater inflater, ArrayList<Lectura> lecturas, boolean mostrarImagenes) {
        this.activity = activity;
        this.lecturas = lecturas;
        // Both fields point to the same list until a filter publishes results, so getCount equals
        // the full size at first.
        this.lecturasFiltradas = lecturas;
        this.inflater = inflater;
        this.mostrarImagenes = mostrarImagenes;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);

    }

    /**
     * With this constructor mostrarImagenes stays false, so getView never loads photos.
     */
    public LecturasListViewAdapter(Activity activity, LayoutInflater inflater) {
        this.activity = activity;
        this.inflater = inflater;
        // Starts empty, so the list can be shown before any reading is set.
        this.lecturas = new ArrayList<>();
        this.lecturasFiltradas = lecturas;
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public int getCount() {

        return lecturasFiltradas.size();
    }

    @Override
    public Object getItem(int position) {

        return lecturasFiltradas.get(position);
    }

    @Override
    public long getItemId(int position) {

        // The position doubles as the id, so after filtering the same id can belong to a different
        // reading.
        return position;
    }

    static class ViewHolder {
        TextView nombre;
        TextView hora;
        TextView dep;
        ImageView foto;
        ImageView estado;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;

        // A row is inflated only when no recycled view is given, and its child views are cached in
        // a ViewHolder tag so later calls skip findViewById.
        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.elemento_listview_lec, null, true);
            holder = new ViewHolder();

            holder.nombre = (TextView) rowView.findViewById(R.id.hist_nombre);
            holder.hora = (TextView) rowView.findViewById(R.id.hist_hora);
            holder.dep = (TextView) rowView.findViewById(R.id.hist_dep);
            holder.foto = (ImageView) rowView.findViewById(R.id.hist_foto);
            holder.estado = (ImageView) rowView.findViewById(R.id.hist_cb);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        Lectura lec = lecturasFiltradas.get(position);

        // Visibility is reset on every bind because a recycled row may have had the icon hidden by
        // the error case.
        holder.estado.setVisibility(View.VISIBLE);
        holder.hora.setText(lec.getHoraLocalSplit());
        // The state is cast to int before the switch, so only its integer part picks the case.
        switch ((int)lec.getEstado()) {
            // States -5 and -2 share one branch: a fixed error text in the secondary colour, with
            // the icon, photo and department hidden.
            case -5:
            case -2:
                holder.nombre.setText(R.string.error_noalta);
                holder.nombre.setTextColor(activity.getResources().getColor(R.color.secondary_text));
                holder.estado.setVisibility(View.INVISIBLE);
                holder.foto.setVisibility(View.GONE);
                holder.dep.setVisibility(View.GONE);
                break;
            // State -1 shows a pending text with a warning icon. INVISIBLE keeps the department's
            // space in the layout, while GONE in the error branch removes it.
            case -1:
                holder.nombre.setText(R.string.envio_pendiente);
                holder.estado.setImageResource(R.drawable.ic_report_problem_black_24dp);
                holder.dep.setVisibility(View.INVISIBLE);
                holder.foto.setVisibility(View.VISIBLE);
                break;
            default:
                if (lec.getOperario() != null) {
                    String dep = "";
                    // The department is lower-cased and its first letter upper-cased, so "VENTAS"
                    // becomes "Ventas". A null or empty department leaves an empty label.
                    if(lec.getOperario().getDepartamento() != null && !lec.getOperario().getDepartamento().equals("")) {
                        String departamento = lec.getOperario().getDepartamento().toLowerCase();
                        departamento = departamento.substring(0, 1).toUpperCase() + departamento.substring(1);
                        dep = departamento;
                    }

                    holder.dep.setText(dep);
                    holder.dep.setVisibility(View.VISIBLE);

                    holder.nombre.setText(lec.getOperario().getNombre());
                    holder.nombre.setTextColor(activity.getResources().getColor(R.color.primary_text));
                    holder.nombre.setTypeface(null, Typeface.BOLD);

                    holder.foto.setVisibility(View.VISIBLE);
                } else {
                    // Without an operario, the name, department and photo a recycled row showed
                    // for an earlier reading are cleared.
                    holder.nombre.setText("");
                    holder.dep.setVisibility(View.GONE);
                    holder.foto.setVisibility(View.GONE);
                }

                // Inside the default branch, state -3 gets the error icon and every other state
                // gets the check icon.
                if (lec.getEstado() == -3) {
                    holder.estado.setImageResource(R.drawable.ic_error_black_24dp);
                } else {
                    holder.estado.setImageResource(R.drawable.ic_check_circle_black_24dp);
                }
        }

        // This runs after the switch, so an operario with a photo gets it drawn even in the error
        // and pending states, though the error branch has hidden the view.
        if (mostrarImagenes) {
            if (lec.getOperario() != null) {

                // A missing photo or the text "-3" falls back to the generic avatar drawable.
                // Anything else is decoded as Base64.
                if (lec.getOperario().getFoto() == null || lec.getOperario().getFoto().equals("-3")) {
                    RoundedAvatarDrawable avatar = new RoundedAvatarDrawable(this.activity.getResources().getDrawable(R.drawable.foto_generica));
                    holder.foto.setImageBitmap(avatar.getBitmap());
                } else {
                    Bitmap b = decodeBase64(lec.getOperario().getFoto());
                    RoundedAvatarDrawable avatar = new RoundedAvatarDrawable(b);
                    holder.foto.setImageBitmap(avatar.getBitmap());
                }

            }
        }
        return rowView;
    }


    @Override
    public Filter getFilter() {

        // One Filter serves every call, so a newer text cancels an older one still pending and
        // the results shown match the last text. Matching is a case-insensitive substring test on
        // the operario name, and lecturas with no operario or no name never match.
        if (filter == null) filter = new Filter() {

            @Override
            protected Filter.FilterResults performFiltering(CharSequence charSequence) {

                FilterResults results = new FilterResults();
                // An empty or null text publishes the full lecturas list itself, not a copy.
                if (charSequence == null || charSequence.length() == 0) {
                    results.values = lecturas;
                    results.count = lecturas.size();
                } else {
                    ArrayList<Lectura> filterResultsData = new ArrayList<Lectura>();
                    for (Lectura lec : lecturas) {
                        // The search text is lower-cased on each comparison, so "ana" matches "ANA
                        // PÉREZ".
                        if (lec.getOperario() != null && lec.getOperario().getNombre() != null && lec.getOperario().getNombre().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            filterResultsData.add(lec);
                        }
                    }
                    results.values = filterResultsData;
                    results.count = filterResultsData.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                // publishResults runs on the UI thread after performFiltering runs on a worker
                // thread, so the shown list is swapped there and the list view is then told to
                // redraw.
                lecturasFiltradas = (ArrayList<Lectura>) filterResults.values;
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    private Bitmap decodeBase64(String input) {
        // Input that is not Base64 throws IllegalArgumentException, and bytes that are not an image
        // make decodeByteArray return null.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);

        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

}
