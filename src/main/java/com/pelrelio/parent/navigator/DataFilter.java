/*
 * Holds one filter record: address, label, date, time, code, description, duration and status. It
 * is exposed to Gson through @Expose and passed between Android components as a Parcelable.
 * compareTo orders records by time by parsing the date and time as dd-MM-yyyy and HH:mm:ss and
 * comparing them as yyyyMMddHHmmss strings.
 */
package com.pelrelio.parent.navigator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataFilter implements Parcelable, Comparable<DataFilter>{

    @Expose
    private String address;

    @Expose
    private String label;

    @Expose
    private String date;

    @Expose
    private String time;

    @Expose
    private int code;

    @Expose
    private String description;

    @Expose
    private int duration;

    @Expose
    private int status;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together.
     */
    protected DataFilter(Parcel in) {
        address = in.readString();
        label = in.readString();
        date = in.readString();
        time = in.readString();
        code = in.readInt();
        description = in.readString();
        duration = in.readInt();
        status = in.readInt();
    }

    @Override
    public int compareTo(DataFilter o) {
        // The zero-padded yyyyMMddHHmmss key makes string order match time order, which the raw
        // dd-MM-yyyy text would not. A value that fails to parse keeps new Date(), so it sorts as
        // the moment of the call. A null date or time becomes the text "null" and fails to parse
        // the same way.
        String dt1 = getDate() + " - " + getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        Date d1 = new Date();
        try {
            d1 = sdf.parse(dt1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String sortKey1 = sdf.format(d1);


        String dt2 = o.getDate() + " - " + o.getTime();
        sdf = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        Date d2 = new Date();
        try {
            d2 = sdf.parse(dt2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String sortKey2 = sdf.format(d2);

        return sortKey1.compareTo(sortKey2);
    }

    public static final Creator<DataFilter> CREATOR = new Creator<DataFilter>() {
        @Override
        public DataFilter createFromParcel(Parcel in) {
            return new DataFilter(in);
        }

        @Override
        public DataFilter[] newArray(int size) {
            return new DataFilter[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public int getDuration() {
        return duration;
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    /**
     * The write order must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAddress());
        dest.writeString(getLabel());
        dest.writeString(getDate());
        dest.writeString(getTime());
        dest.writeInt(getCode());
        dest.writeString(getDescription());
        dest.writeInt(getDuration());
        dest.writeInt(getStatus());
    }
}
