/*
 * Holds one geographic place: name, address, coordinates, description, city, radius and zoom
 * level. All eight fields carry Gson's @Expose. It travels between components as a Parcelable, and
 * the Parcel constructor reads the fields in the same order writeToParcel writes them, so both
 * must change together. Natural ordering is by name ignoring case, isSameAs compares most fields
 * for equality, and CityDescendingComparator orders by city in reverse.
 */
package com.pelrelio.parent.geo;

import com.google.gson.annotations.Expose;

public class GeoItem implements android.os.Parcelable, Comparable<com.pelrelio.parent.geo.GeoItem>
{
    /**
     * Parcelable requires this creator to rebuild items from a parcel and to allocate typed
     * arrays.
     */
    public static final android.os.Parcelable.Creator<com.pelrelio.parent.geo.GeoItem> CREATOR = new android.os.Parcelable.Creator<com.pelrelio.parent.geo.GeoItem>()
    {
        @Override
        public com.pelrelio.parent.geo.GeoItem createFromParcel(android.os.Parcel in)
        {
            return new com.pelrelio.parent.geo.GeoItem(in);
        }

        @Override
        public com.pelrelio.parent.geo.GeoItem[] newArray(int size)
        {
            return new com.pelrelio.parent.geo.GeoItem[size];
        }
    };

    @Expose
    private String name;

    @Expose
    private String address;

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    @Expose
    private String description;

    @Expose
    private String city;

    @Expose
    private double radius;

    @Expose
    private int zoomLevel;

    /**
     * The order must match writeToParcel exactly: three strings and doubles interleaved, then the
     * int zoom level.
     */
    protected GeoItem(android.os.Parcel in)
    {
        name = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        description = in.readString();
        city = in.readString();
        radius = in.readDouble();
        zoomLevel = in.readInt();
    }

    /**
     * Only name and address are set; the numbers stay 0 and description and city stay null.
     */
    public GeoItem(String name, String address)
    {
        setName(name);
        setAddress(address);
    }

    public GeoItem(String name, String address, double latitude, double longitude, String description, String city, double radius, int zoomLevel)
    {
        setName(name);
        setAddress(address);
        setLatitude(latitude);
        setLongitude(longitude);
        setDescription(description);
        setCity(city);
        setRadius(radius);
        setZoomLevel(zoomLevel);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Case-insensitive on name only, so "park" and "Park" compare as 0 even when other fields
     * differ.
     */
    @Override
    public int compareTo(com.pelrelio.parent.geo.GeoItem otherItem)
    {
        return (getName().compareToIgnoreCase(otherItem.getName()));
    }

    /**
     * Description and zoomLevel are ignored, so two items that differ only in zoom count as the
     * same. Coordinates and radius must be exactly equal as doubles.
     */
    public boolean isSameAs(com.pelrelio.parent.geo.GeoItem otherItem)
    {
        if (name.equals(otherItem.name) && address.equals(otherItem.address) && (latitude == otherItem.latitude)
                && (longitude == otherItem.longitude) && city.equals(otherItem.city) && (radius == otherItem.radius))
            return true;
        else return false;
    }

    public String getCity()
    {
        return city;
    }

    public String getDescription()
    {
        return description;
    }

    public String getName()
    {
        return name;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public double getRadius()
    {
        return radius;
    }

    public void setCity(String value)
    {
        city = value;
    }

    public void setZoomLevel(int value)
    {
        zoomLevel = value;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public void setName(String value)
    {
        name = value;
    }

    public void setAddress(String value)
    {
        address = value;
    }

    public void setLatitude(double value)
    {
        latitude = value;
    }

    public void setLongitude(double value)
    {
        longitude = value;
    }

    public void setRadius(double value)
    {
        radius  = value;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags)
    {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(description);
        dest.writeString(city);
        dest.writeDouble(radius);
        dest.writeInt(zoomLevel);
    }

    /**
     * Case-sensitive and reversed: for "Bilbao" and "Avila", compare returns
     * "Avila".compareTo("Bilbao"), which is negative, so "Bilbao" sorts first.
     */
    public static class CityDescendingComparator implements java.util.Comparator<com.pelrelio.parent.geo.GeoItem>
    {
        @Override
        public int compare(com.pelrelio.parent.geo.GeoItem item1, com.pelrelio.parent.geo.GeoItem item2)
        {
            return item2.city.compareTo(item1.city);
        }
    }
}
