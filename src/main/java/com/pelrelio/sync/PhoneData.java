/*
 * Holds four values set by the constructor; the fields stay public, so the two getters return
 * whatever code last assigned.
 */
package com.pelrelio.sync;

/**
 * One linked device, cached as JSON by PhoneList.
 */
public class PhoneData {
    public String snumber;
    public String opaque;
    public int type;
    public int accion;

    public PhoneData(String snumber, String opaque, int type, int accion) {
        this.snumber = snumber;
        this.opaque = opaque;
        this.type = type;
        this.accion = accion;
    }

    public String getSnumber() {
        return snumber;
    }

    public int getAccion() {
        return accion;
    }
}
