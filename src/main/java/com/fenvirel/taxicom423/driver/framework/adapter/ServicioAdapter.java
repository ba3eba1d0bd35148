/*
 * Shows the stored services as ServicioCard rows, each bound to one NotificacionBean. The same
 * click listener goes on every card, so it must tell cards apart through the clicked view.
 * setDatos only swaps the list, so the caller must notify the adapter before the new list is
 * drawn.
 */
package com.fenvirel.taxicom423.driver.framework.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.framework.dataitem.ServicioCard;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;

import java.util.ArrayList;

/**
 * The stored services as cards. A click on a card goes to the given listener with the card's
 * itemView, so the listener finds the card through RecyclerView.getChildViewHolder.
 */
public class ServicioAdapter extends RecyclerView.Adapter<ServicioCard> {

    /**
     * Not final, so setDatos can replace it; a null list shows no cards.
     */
    private ArrayList<NotificacionBean> datos;
    private final Context mContext;
    private View.OnClickListener listener;

    public ServicioAdapter(ArrayList<NotificacionBean> datos, Context context) {
        this.datos = datos;
        this.mContext = context;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the RecyclerView; a notify call must follow before the new list is drawn.
     */
    public void setDatos(ArrayList<NotificacionBean> datos) {
        this.datos = datos;
    }

    @Override
    public ServicioCard onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the context given at construction rather than the parent's.
        return new ServicioCard(LayoutInflater.from(mContext).inflate(R.layout.item_servicio, parent, false));
    }

    @Override
    public void onBindViewHolder(ServicioCard holder, int position) {
        holder.bind(datos.get(position));
        // Reassigned on every bind, so a listener set later applies once rows rebind.
        holder.itemView.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        return datos == null ? 0 : datos.size();
    }
}
