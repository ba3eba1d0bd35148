package com.fenvirel.taxicom423.driver.listener;

import com.fenvirel.taxicom423.driver.modelo.BahiasBean;

/**
 * The two buttons of a bahía row.
 */
public interface OnBahiaListener {

    void onClicMapa(BahiasBean bahiasBean);

    void onClicTurnoBahia(BahiasBean bahiasBean);
}
