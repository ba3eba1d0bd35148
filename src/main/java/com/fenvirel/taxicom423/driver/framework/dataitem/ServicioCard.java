/*
 * A row holder that shows a service's address and "Estado" plus its state id, and keeps the bound
 * NotificacionBean so a click handler can read it back.
 */
package com.fenvirel.taxicom423.driver.framework.dataitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvirel.taxicom423.driver.R;
import com.fenvirel.taxicom423.driver.modelo.NotificacionBean;

/**
 * A service card of the list: its address and state, and the service it shows.
 */
public class ServicioCard extends RecyclerView.ViewHolder {

    private final TextView txtItemServicio, txtItemEstado;
    /**
     * Replaced on every bind, so it always matches what the row shows.
     */
    private NotificacionBean notificacionBean;

    public ServicioCard(View itemView) {
        super(itemView);
        txtItemServicio = itemView.findViewById(R.id.txtItemServicio);
        txtItemEstado = itemView.findViewById(R.id.txtItemEstado);
    }

    public void bind(NotificacionBean notificacionBean) {
        this.notificacionBean = notificacionBean;
        txtItemServicio.setText(notificacionBean.getDireccion());
        // Builds the label from the raw id, for example estadoId 3 shows "Estado 3".
        txtItemEstado.setText("Estado " + notificacionBean.getEstadoId());
    }

    public NotificacionBean getNotificacionBean() {
        return notificacionBean;
    }
}
