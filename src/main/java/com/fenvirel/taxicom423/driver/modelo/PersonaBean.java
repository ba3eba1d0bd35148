/*
 * The logged-in driver, as read from the central's JSON. UserBeanDao stores the whole object as
 * JSON, keyed by id, and NetworkUtilities sends id as personaId. The only fields with setters are
 * the GCM code and its update flag, and changes to them reach storage only after another
 * UserBeanDao.insert.
 */
package com.fenvirel.taxicom423.driver.modelo;

import java.io.Serializable;

/**
 * The logged-in driver as the central sends it.
 */
public class PersonaBean implements Serializable {

    /**
     * Used as the stored row's id and sent to the central as personaId.
     */
    private long id;
    private long empresaId;
    private String fullName;
    private String movil;
    private String imagenPerfil;
    private String membresia;
    private String colorTexto;
    private String colorFondo;
    private String codigoGcm;
    private boolean actualizarCodigoGcm;

    public long getId() {
        return id;
    }

    public long getEmpresaId() {
        return empresaId;
    }

    public String getFullName() {
        return fullName;
    }

    public String getMovil() {
        return movil;
    }

    public String getImagenPerfil() {
        return imagenPerfil;
    }

    public String getMembresia() {
        return membresia;
    }

    public String getColorTexto() {
        return colorTexto;
    }

    public String getColorFondo() {
        return colorFondo;
    }

    public String getCodigoGcm() {
        return codigoGcm;
    }

    /**
     * Changes only this object; the stored copy keeps its old value until it is inserted again.
     */
    public void setCodigoGcm(String codigoGcm) {
        this.codigoGcm = codigoGcm;
    }

    public boolean isActualizarCodigoGcm() {
        return actualizarCodigoGcm;
    }

    public void setActualizarCodigoGcm(boolean actualizarCodigoGcm) {
        this.actualizarCodigoGcm = actualizarCodigoGcm;
    }
}
