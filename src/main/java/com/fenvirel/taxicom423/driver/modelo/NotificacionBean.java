/*
 * A service as received from the central, also passed between components as a Parcelable. Built
 * either by its constructor or by Gson in NetworkUtilities, which fills success and msg from the
 * central's answer. The Parcel constructor reads fields in the same order writeToParcel writes
 * them.
 */
package com.fenvirel.taxicom423.driver.modelo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A service offered to or taken by the driver, as the central sends it and as it is stored.
 * type 2 is a taken service, 4 a notice that never starts a service.
 */
public class NotificacionBean implements Parcelable {

    private long servicioId;
    /**
     * Can be changed with setEstadoId as the service moves on; ServicioCard shows it.
     */
    private long estadoId;
    private int type;
    private double latitud;
    private double longitud;
    private String direccion;
    private boolean reserva;
    private String informacionReserva;
    /**
     * Not set by the constructor, so they are false and null unless Gson or a Parcel fills them.
     */
    private boolean success;
    private String msg;

    public NotificacionBean(long servicioId, long estadoId, int type, double latitud, double longitud,
                            String direccion, boolean reserva, String informacionReserva) {
        this.servicioId = servicioId;
        this.estadoId = estadoId;
        this.type = type;
        this.latitud = latitud;
        this.longitud = longitud;
        this.direccion = direccion;
        this.reserva = reserva;
        this.informacionReserva = informacionReserva;
    }

    /**
     * Must read the same ten fields in the same order as writeToParcel; a change to one requires
     * the same change to the other.
     */
    protected NotificacionBean(Parcel in) {
        servicioId = in.readLong();
        estadoId = in.readLong();
        type = in.readInt();
        latitud = in.readDouble();
        longitud = in.readDouble();
        direccion = in.readString();
        // Booleans are stored as one byte each, and any nonzero byte reads as true.
        reserva = in.readByte() != 0;
        informacionReserva = in.readString();
        success = in.readByte() != 0;
        msg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(servicioId);
        dest.writeLong(estadoId);
        dest.writeInt(type);
        dest.writeDouble(latitud);
        dest.writeDouble(longitud);
        dest.writeString(direccion);
        // Written as 1 or 0, matching the reads in the Parcel constructor.
        dest.writeByte((byte) (reserva ? 1 : 0));
        dest.writeString(informacionReserva);
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(msg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificacionBean> CREATOR = new Creator<NotificacionBean>() {
        @Override
        public NotificacionBean createFromParcel(Parcel in) {
            return new NotificacionBean(in);
        }

        @Override
        public NotificacionBean[] newArray(int size) {
            return new NotificacionBean[size];
        }
    };

    public long getServicioId() {
        return servicioId;
    }

    public long getEstadoId() {
        return estadoId;
    }

    public void setEstadoId(long estadoId) {
        this.estadoId = estadoId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getDireccion() {
        return direccion;
    }

    public boolean isReserva() {
        return reserva;
    }

    public String getInformacionReserva() {
        return informacionReserva;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
