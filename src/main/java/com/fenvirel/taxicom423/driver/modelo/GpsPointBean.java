/*
 * A taxi position taken from an Android Location, together with service, bahía and report fields
 * that are set later and sent along with it. It can travel between components as a Parcelable and
 * can be duplicated field by field with the copy constructor. toGpsPointFirebase keeps only the
 * position, speed, bearing and time. The Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them.
 */
package com.fenvirel.taxicom423.driver.modelo;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * One position of the taxi with the state fields that travel with it to the central.
 */
public class GpsPointBean implements Parcelable {

    /**
     * Given at construction and never changed afterwards.
     */
    private long idUsuario;
    private double mLatitude;
    private double mLongitude;
    private float mSpeed;
    private float mBearing;
    private double mAccuracy;
    private boolean mHasAccuracy;
    private long mTime;
    /**
     * 1 when the Location came from a mock provider, else 0.
     */
    private int gpsFakeActivado;
    /**
     * The service fields stay 0 until a setter runs; valorServicio has no setter here, so it is
     * only carried by the copy constructor and by a Parcel.
     */
    private long servicioId;
    private int estadoServicioId;
    private long valorServicio;
    private long bahiaId;
    /**
     * These strings stay null until set, and a Parcel carries the null as well.
     */
    private String estadoVelocidad;
    private String fecha;
    private String reporteCausa;

    public GpsPointBean(Location location, long idUsuario) {
        this.idUsuario = idUsuario;
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mSpeed = location.getSpeed();
        mBearing = location.getBearing();
        mAccuracy = location.getAccuracy();
        mHasAccuracy = location.hasAccuracy();
        mTime = location.getTime();
        // The mock flag is stored as an int, 1 or 0, rather than as a boolean.
        gpsFakeActivado = location.isFromMockProvider() ? 1 : 0;
    }

    /**
     * Copies all sixteen fields, so a copy can get new service state without touching the
     * original.
     */
    public GpsPointBean(GpsPointBean otro) {
        idUsuario = otro.idUsuario;
        mLatitude = otro.mLatitude;
        mLongitude = otro.mLongitude;
        mSpeed = otro.mSpeed;
        mBearing = otro.mBearing;
        mAccuracy = otro.mAccuracy;
        mHasAccuracy = otro.mHasAccuracy;
        mTime = otro.mTime;
        gpsFakeActivado = otro.gpsFakeActivado;
        servicioId = otro.servicioId;
        estadoServicioId = otro.estadoServicioId;
        valorServicio = otro.valorServicio;
        bahiaId = otro.bahiaId;
        estadoVelocidad = otro.estadoVelocidad;
        fecha = otro.fecha;
        reporteCausa = otro.reporteCausa;
    }

    /**
     * Reads in the same order writeToParcel writes; adding a field means adding it at the same
     * place in both methods.
     */
    protected GpsPointBean(Parcel in) {
        idUsuario = in.readLong();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mSpeed = in.readFloat();
        mBearing = in.readFloat();
        mAccuracy = in.readDouble();
        // The boolean travels as one byte, and any nonzero value reads as true.
        mHasAccuracy = in.readByte() != 0;
        mTime = in.readLong();
        gpsFakeActivado = in.readInt();
        servicioId = in.readLong();
        estadoServicioId = in.readInt();
        valorServicio = in.readLong();
        bahiaId = in.readLong();
        estadoVelocidad = in.readString();
        fecha = in.readString();
        reporteCausa = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(idUsuario);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeFloat(mSpeed);
        dest.writeFloat(mBearing);
        dest.writeDouble(mAccuracy);
        // Written as 1 or 0, the byte the Parcel constructor reads back.
        dest.writeByte((byte) (mHasAccuracy ? 1 : 0));
        dest.writeLong(mTime);
        dest.writeInt(gpsFakeActivado);
        dest.writeLong(servicioId);
        dest.writeInt(estadoServicioId);
        dest.writeLong(valorServicio);
        dest.writeLong(bahiaId);
        dest.writeString(estadoVelocidad);
        dest.writeString(fecha);
        dest.writeString(reporteCausa);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GpsPointBean> CREATOR = new Creator<GpsPointBean>() {
        @Override
        public GpsPointBean createFromParcel(Parcel in) {
            return new GpsPointBean(in);
        }

        @Override
        public GpsPointBean[] newArray(int size) {
            return new GpsPointBean[size];
        }
    };

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    /**
     * Keeps five values only; the state fields and accuracy are left out.
     */
    public GpsPointFirebase toGpsPointFirebase() {
        return new GpsPointFirebase(mLatitude, mLongitude, mSpeed, mBearing, mTime);
    }

    public double getmLatitude() {
        return mLatitude;
    }

    public double getmLongitude() {
        return mLongitude;
    }

    public float getmSpeed() {
        return mSpeed;
    }

    public float getmBearing() {
        return mBearing;
    }

    public double getmAccuracy() {
        return mAccuracy;
    }

    public boolean ismHasAccuracy() {
        return mHasAccuracy;
    }

    public int isGpsFakeActivado() {
        return gpsFakeActivado;
    }

    public long getServicioId() {
        return servicioId;
    }

    public void setServicioId(long servicioId) {
        this.servicioId = servicioId;
    }

    public int getEstadoServicioId() {
        return estadoServicioId;
    }

    public void setEstadoServicioId(int estadoServicioId) {
        this.estadoServicioId = estadoServicioId;
    }

    public long getValorServicio() {
        return valorServicio;
    }

    public void setBahiaId(long bahiaId) {
        this.bahiaId = bahiaId;
    }

    public void setEstadoVelocidad(String estadoVelocidad) {
        this.estadoVelocidad = estadoVelocidad;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setReporteCausa(String reporteCausa) {
        this.reporteCausa = reporteCausa;
    }
}
