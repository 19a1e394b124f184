/*
 * Holds one planner entry: an app's package and name, day and hour values, an id, a label, a start
 * minute and a duration, plus an optional icon. Entries travel between components as a Parcel and
 * through Gson, where the @Expose fields are the serialized ones. The icon is carried by neither,
 * so an entry rebuilt from a Parcel has no icon. writeToParcel and the Parcel constructor must
 * keep the same field order.
 */
package com.pelrelio.parent.planner;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class PlannerData implements Parcelable {
    @Expose
    private int days;
    @Expose
    private int hour;

    // Package dos apps
    @Expose
    private String packageName;

    // Icone
    private Drawable icon;

    @Expose
    private String Id;

    @Expose
    private String label;
    @Expose
    private int durationMinutes;

    @Expose
    private String appName;

    @Expose
    private int startMinute;

    /**
     * Builds an entry without an icon, so getIcon returns null for it.
     */
    public PlannerData(int days, int hour, String packageName, String appName, String id, String label, int startMinute,
                       int durationMinutes) {
        this.setDays(days);
        this.setHour(hour);
        this.setPackageName(packageName);
        this.setAppName(appName);
        this.setId(id);
        this.setLabel(label);
        this.setStartMinute(startMinute);
        this.setDurationMinutes(durationMinutes);
        this.icon = null;
    }

    /**
     * Same as the other constructor, but keeps the given Drawable; clone relies on this to carry
     * the icon across.
     */
    public PlannerData(int days, int hour, String packageName, String appName, String id, String label, int startMinute,
                       int durationMinutes, Drawable icon) {
        this.setDays(days);
        this.setHour(hour);
        this.setPackageName(packageName);
        this.setAppName(appName);
        this.setId(id);
        this.setLabel(label);
        this.setStartMinute(startMinute);
        this.setDurationMinutes(durationMinutes);
        this.icon = icon;
    }


    /**
     * Reads fields in the exact order writeToParcel writes them: days, hour, packageName, appName,
     * Id, label, startMinute, durationMinutes. Changing one order without the other shifts every
     * later value into the wrong field. The icon is not read and stays null.
     */
    protected PlannerData(Parcel in) {
        days = in.readInt();
        hour = in.readInt();
        packageName = in.readString();
        appName = in.readString();
        Id = in.readString();
        label = in.readString();
        startMinute = in.readInt();
        durationMinutes = in.readInt();
    }

    /**
     * Builds a new entry with every field copied. The icon reference is shared, so both entries
     * hold the same Drawable object.
     */
    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public PlannerData clone() {
        return new PlannerData(days, hour, packageName, appName, Id, label, startMinute, durationMinutes, icon);
    }

    /**
     * Lets Android rebuild entries and arrays of entries from a Parcel through the Parcel
     * constructor.
     */
    public static final Creator<PlannerData> CREATOR = new Creator<PlannerData>() {
        @Override
        public PlannerData createFromParcel(Parcel in) {
            return new PlannerData(in);
        }

        @Override
        public PlannerData[] newArray(int size) {
            return new PlannerData[size];
        }
    };

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Drawable getIcon() {
        return icon;
    }

    /**
     * Two entries match when both ids are non-null and the package name, days and hour are equal.
     * The id values themselves, label, app name, start minute and duration are not compared. An
     * entry with a null id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        PlannerData p = (PlannerData) obj;
        return getId() != null && p.getId() != null
                && getPackageName().equals(p.getPackageName()) && getDays() == p.getDays() && getHour() == p.getHour();
    }

    public String getLabel() {
        return label;
    }

    public int getDays() {
        return days;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public String getId() {
        return Id;
    }

    public int getHour() {
        return hour;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public void setPackageName(String pkgName) {
        this.packageName = pkgName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDays(int day) {
        this.days = day;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public void setId(String id) {
        Id = id;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * Writes the Parcel form without the icon; the order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getDays());
        dest.writeInt(getHour());
        dest.writeString(getPackageName());
        dest.writeString(getAppName());
        dest.writeString(getId());
        dest.writeString(getLabel());
        dest.writeInt(getStartMinute());
        dest.writeInt(getDurationMinutes());
    }
}
