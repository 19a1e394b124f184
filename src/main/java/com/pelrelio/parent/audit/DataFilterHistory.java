/*
 * Holds one filter history entry: filter type, URL, blocked value, start and finish timestamps as
 * UTC yyyyMMddHHmmss strings, IP, duration in seconds, and logo and action codes. An entry can be
 * built from every field or from just two timestamps and a URL, in which case the duration is
 * computed. It travels between Android components as a Parcelable and sorts by timestamp. Display
 * helpers turn the start time into a relative span and the duration into hours, minutes and
 * seconds.
 */
package com.pelrelio.parent.audit;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataFilterHistory implements Comparable<DataFilterHistory>, Parcelable {
    @Expose
    private int tipoFiltro;
    @Expose
    private String url;
    @Expose
    private String valbloq;
    @Expose
    private String fechaInicio;
    @Expose
    private String fechaFin;
    @Expose
    private String ip;
    @Expose
    private long duracion;
    @Expose
    private int imgLogo;
    @Expose
    private int accion;

    /**
     * The int duration is widened into the long field unchanged.
     */
    public DataFilterHistory(int tipoFiltro, String url, String valbloq, String startDate, String finishDate, String ip, int duracion, int imgLogo, int accion) {
        setTipoFiltro(tipoFiltro);
        setUrl(url);
        setValbloq(valbloq);
        setFechaInicio(startDate);
        setFechaFin(finishDate);
        setIp(ip);
        setDuracion(duracion);
        setImgLogo(imgLogo);
        setAccion(accion);
    }

    /**
     * Fills type 0, empty blocked value and IP, logo 0 and action 2. Timestamps 15 min 30 s apart
     * give 930000 ms, stored as 930 s.
     */
    public DataFilterHistory(String s_startDate, String s_finishDate, String s_url) {
        setTipoFiltro(0);
        setUrl(s_url);
        setValbloq("");
        setFechaInicio(s_startDate);
        setFechaFin(s_finishDate);
        setIp("");
        long duration = 0;
        Date st = parseDate(s_startDate);
        Date fi = parseDate(s_finishDate);
        // If either timestamp fails to parse, the duration stays 0.
        if (st != null && fi != null)
            duration = fi.getTime() - st.getTime();
        setDuracion((int) (duration / 1000)); //milliseconds are ignored
        setImgLogo(0);
        setAccion(2);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * made in the other.
     */
    protected DataFilterHistory(Parcel in) {
        this.tipoFiltro = in.readInt();
        this.url = in.readString();
        this.valbloq = in.readString();
        this.fechaInicio = in.readString();
        this.fechaFin = in.readString();
        this.ip = in.readString();
        this.duracion = in.readLong();
        this.imgLogo = in.readInt();
        this.accion = in.readInt();
    }

    public int getTipoFiltro() {
        return tipoFiltro;
    }

    public void setTipoFiltro(int tipoFiltro) {
        this.tipoFiltro = tipoFiltro;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getValbloq() {
        return valbloq;
    }

    public void setValbloq(String valbloq) {
        this.valbloq = valbloq;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public long getDuracion() {
        return duracion;
    }

    public void setDuracion(long duracion) {
        this.duracion = duracion;
    }

    public int getImgLogo() { return imgLogo; }

    public void setImgLogo(int imgLogo) { this.imgLogo = imgLogo; }

    public int getAccion() { return accion; }

    public void setAccion(int accion) { this.accion = accion; }

    /**
     * The finish timestamp serves as the entry's date.
     */
    public String getDateAsString() {
        return getFechaFin();
    }

    /**
     * Parses as UTC and returns null on a ParseException; the initial new Date() never reaches a
     * caller.
     */
    private Date parseDate(String s) {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            d = sdf.parse(s);
        } catch (ParseException pe) {
            return null;
        }
        return d;
    }

    /**
     * Uses the finish time when the start is empty and renders it relative to now at minute
     * resolution, such as "5 minutes ago". The chosen string must parse, since the Date is
     * dereferenced without a null check.
     */
    public String getShowStartDate(Context context) {
        Date dStartDate = parseDate(fechaInicio.equals("")?fechaFin:fechaInicio);
        return DateUtils.getRelativeTimeSpanString(dStartDate.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Splits seconds into parts: 3725 gives 5 s, then 62 min, which gives 2 min and 1 h, so "1 h 2
     * min 5 s". An input of 125 gives "2 min 5 s".
     */
    public String getShowDuration() {
        if (duracion != 0) {
            int hours;
            int minutes;
            int total = (int) duracion;
            int seconds = total % 60;
            total /= 60;

            minutes = total % 60;
            total /= 60;

            hours = total;

            if (hours > 0)
                return String.format("%s h %s min %s s", hours, minutes, seconds);
            if (minutes > 0)
                return String.format("%s min %s s", minutes, seconds);
            return String.format("%s s", seconds);
        }
        // A zero duration renders as "0 s".
        return String.format("%s s", duracion);
    }

    @Override
    public int compareTo(DataFilterHistory o) {
        // The fixed-width format puts the most significant field first, so string order matches
        // time order and sorting puts the oldest entries first.
        String cmpDate1 = fechaInicio.equals("")?fechaFin:fechaInicio;
        String cmpDate2 = o.fechaInicio.equals("")?o.fechaFin:o.fechaInicio;
        return cmpDate1.compareTo(cmpDate2);
    }

    public static final Creator<DataFilterHistory> CREATOR = new Creator<DataFilterHistory>() {
        @Override
        public DataFilterHistory createFromParcel(Parcel in) {
            return new DataFilterHistory(in);
        }

        @Override
        public DataFilterHistory[] newArray(int size) {
            return new DataFilterHistory[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getTipoFiltro());
        dest.writeString(this.getUrl());
        dest.writeString(this.getValbloq());
        dest.writeString(this.getFechaInicio());
        dest.writeString(this.getFechaFin());
        dest.writeString(this.getIp());
        dest.writeLong(this.getDuracion());
        dest.writeInt(this.getImgLogo());
        dest.writeInt(this.getAccion());
    }
}
