/*
 * Holds one call or number row as plain values, and orders rows by a call time rebuilt from the
 * date and time strings.
 */
package com.pelrelio.parent.calls;

/**
 * One call-log or number-list row.
 */
public class DataCall implements Comparable<DataCall> {
    private String nombre;
    private String numero;
    private String fecha;
    private String hora;
    private int tipoLlam;
    private String duracion;
    private int x;
    /**
     * accion is the only field with a setter; every other value is fixed at construction.
     */
    private int accion;

    public DataCall(String nombre, String numero, String fecha, String hora, int tipoLlam, String duracion, int x, int accion) {
        this.nombre = nombre;
        this.numero = numero;
        this.fecha = fecha;
        this.hora = hora;
        this.tipoLlam = tipoLlam;
        this.duracion = duracion;
        this.x = x;
        this.accion = accion;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumero() {
        return numero;
    }

    /** "dd/MM/yyyy"; empty for number-list rows. */
    public String getFecha() {
        return fecha;
    }

    /** "HH:mm:ss"; empty for number-list rows. */
    public String getHora() {
        return hora;
    }

    public int getTipoLlam() {
        return tipoLlam;
    }

    /** Whole seconds as text, or null. */
    public String getDuracion() {
        return duracion;
    }

    public int getAccion() {
        return accion;
    }

    public void setAccion(int accion) {
        this.accion = accion;
    }

    /** The call time as "yyyyMMddHHmmss", or "" when the date or time is missing. */
    public String getDateAsString() {
        try {
            // Takes year, month and day from "dd/MM/yyyy" and hour, minute and second from
            // "HH:mm:ss", so plain string order of the result matches time order. A null or
            // too-short date or time throws and lands in the catch.
            return fecha.substring(6, 10) + fecha.substring(3, 5) + fecha.substring(0, 2)
                    + hora.substring(0, 2) + hora.substring(3, 5) + hora.substring(6, 8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public int compareTo(DataCall other) {
        // Rows without a valid time compare as "", so they sort before every dated row, and two
        // such rows compare equal.
        return getDateAsString().compareTo(other.getDateAsString());
    }
}
