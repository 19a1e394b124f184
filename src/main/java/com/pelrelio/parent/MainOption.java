/*
 * Data for one menu tile: title, subtitle, icon resource id, an extra value, the option type that
 * picks the target screen, and a badge count. writeToParcel and the Parcel constructor move title,
 * subtitle, iconResId and extraValue in the same order; the icon, optionType and badgeCount are
 * not parceled, and the two ints come back as 0. compareTo orders tiles by title, ignoring case.
 * @Expose marks the fields Gson keeps when it is set to skip fields without that annotation, and
 * optionType has none.
 */
package com.pelrelio.parent;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class MainOption implements Comparable<MainOption> , Parcelable {

    public static final Parcelable.Creator<MainOption> CREATOR = new Parcelable.Creator<MainOption>() {
        public MainOption createFromParcel(Parcel in) {
            return new MainOption(in);
        }
        public MainOption[] newArray(int size) {
            return new MainOption[size];
        }
    };

    // para pintar
    @Expose
    private String title;
    @Expose
    private String subtitle;

    @Expose
    private Drawable icon;
    @Expose
    private int iconResId;
    @Expose
    private int extraValue;

    // para ejecutar
    public int optionType;

    // aviso de mensajes pendientes
    @Expose
    private int badgeCount;

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every field.
     */
    protected MainOption(Parcel in) {
        this.title=in.readString();
        this.subtitle=in.readString();
        this.iconResId=in.readInt();
        this.extraValue=in.readInt();

        // Not in the parcel, so an unparceled option always has type 0, which onItemClick treats
        // as the listen tile.
        this.optionType=0;
        this.badgeCount=0;
    }

    public MainOption(String title, String subtitle, int iconResId, int extraValue, int optionType){
        setTitle(title);
        setSubtitle(subtitle);
        setIconResId(iconResId);
        setExtraValue(extraValue);

        this.optionType=optionType;
        this.badgeCount=0;
    }

    @Override
    public int compareTo(MainOption targetOption) {
        // Case-insensitive, so "apps" sorts before "Calls"; a null title on either side throws.
        return this.getTitle().compareToIgnoreCase(targetOption.getTitle());
    }

    public int getExtraValue() {
        return extraValue;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Drawable getIcon() {
        return icon;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public int getBadgeCount(){return badgeCount;}


    public void setExtraValue(int extraValue) {
        this.extraValue = extraValue;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setIconResId(int iconResId) {
        this.iconResId = iconResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel toParcel, int flags) {

        // Write order must match the reads in the Parcel constructor.
        toParcel.writeString(getTitle());
        toParcel.writeString(getSubtitle());
        toParcel.writeInt(getIconResId());
        toParcel.writeInt(getExtraValue());
    }


}
