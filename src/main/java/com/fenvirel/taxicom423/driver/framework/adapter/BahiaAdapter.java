/*
 * Shows the bahías in a RecyclerView, one row each with name, distance and two buttons whose
 * clicks go to an OnBahiaListener with that row's BahiasBean. The list is the caller's own object,
 * so sorting or changing it and then notifying the adapter changes what is shown. The listener is
 * read when a button is clicked, not when the row is bound.
 */
package com.fenvirel.taxicom423.driver.framework.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.listener.OnBahiaListener;
import com.fenvirel.taxicom423.driver.modelo.BahiasBean;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One row a bahía: its name, its distance once a position is known, and the map and turn buttons.
 */
public class BahiaAdapter extends RecyclerView.Adapter<BahiaAdapter.BahiaHolder> {

    /**
     * Kept by reference, not copied; a null list shows no rows.
     */
    private final ArrayList<BahiasBean> datos;
    /**
     * May stay null, in which case the buttons do nothing.
     */
    private OnBahiaListener listener;

    public BahiaAdapter(ArrayList<BahiasBean> datos) {
        this.datos = datos;
    }

    public void setOnClickListener(OnBahiaListener listener) {
        this.listener = listener;
    }

    @Override
    public BahiaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BahiaHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bahia, parent, false));
    }

    @Override
    public void onBindViewHolder(BahiaHolder holder, int position) {
        // Final so both click handlers capture the bahía of this position.
        final BahiasBean bahia = datos.get(position);
        // For the distance text that follows, a distance of 1234.6 shows "1235 m", and the default
        // 0 shows nothing.
        holder.txtItemNombreBahia.setText(bahia.getNombre());
        // The distance stays 0 until distanciaEntre has run with a position.
        holder.txtItemDistancia.setText(bahia.getDistancia() > 0 ? String.format(Locale.getDefault(), "%.0f m", bahia.getDistancia()) : "");
        // The listener is looked up at click time, so a listener set after binding still receives
        // clicks.
        holder.btnItemMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClicMapa(bahia);
            }
        });
        holder.btnItemTurno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClicTurnoBahia(bahia);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Guards a null list, which gives zero rows.
        return datos == null ? 0 : datos.size();
    }

    /**
     * Looks up the four views once per inflated row so rebinding does not search the layout again.
     */
    static class BahiaHolder extends RecyclerView.ViewHolder {
        private final TextView txtItemNombreBahia, txtItemDistancia;
        private final Button btnItemMapa, btnItemTurno;

        BahiaHolder(View itemView) {
            super(itemView);
            txtItemNombreBahia = itemView.findViewById(R.id.txtItemNombreBahia);
            txtItemDistancia = itemView.findViewById(R.id.txtItemDistancia);
            btnItemMapa = itemView.findViewById(R.id.btnItemMapa);
            btnItemTurno = itemView.findViewById(R.id.btnItemTurno);
        }
    }
}
