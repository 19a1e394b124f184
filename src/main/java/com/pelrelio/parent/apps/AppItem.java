/*
 * Holds one app's data: package name, display name, type, order, flag bits, a list of category
 * ids, and enabled and modified states. Only the @Expose fields take part in Gson, while pinned
 * and flagged are local state that is never parcelled. Category ids are stored as an int array and
 * converted to and from a comma-separated string, and updateFrom and differsFrom compare through
 * that string form. writeToParcel and the Parcel constructor must keep the same field order.
 * compareTo orders items by package name, ignoring case.
 */
package com.pelrelio.parent.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class AppItem implements Comparable<AppItem>, Parcelable {
    @Expose
    private int type;
    @Expose
    private String packageName;
    @Expose
    private String displayName;
    @Expose
    private int order;

    @Expose
    private int[] categoryIds;

    @Expose
    private int flags;

    @Expose
    private boolean enabled;

    @Expose
    private boolean modified;

    private boolean pinned;
    private boolean flagged;


    /**
     * Reads fields in exactly the order writeToParcel writes them. The separate length is read
     * first so the array can be sized before readIntArray fills it. flagged keeps its default
     * false.
     */
    protected AppItem(Parcel in) {
        packageName = in.readString();
        displayName = in.readString();
        type = in.readInt();
        order = in.readInt();
        flags = in.readInt();
        int size = in.readInt();
        categoryIds = new int[size];
        in.readIntArray(categoryIds);
        modified = in.readByte() != 0;
        enabled = in.readByte() != 0;
        pinned = false;
    }

    public AppItem(String packageName, String displayName, int type, int order, int flags, int[] categoryIds, boolean modified, boolean enabled) {
        setPackageName(packageName);
        setDisplayName(displayName);
        setType(type);
        setOrder(order);
        setFlags(flags);
        setCategoryIds(categoryIds);
        setModified(modified);
        setEnabled(enabled);
        pinned = false;
        flagged = false;

    }

    /**
     * flags and categories arrive as text. A non-numeric flags string throws
     * NumberFormatException, and categories go through setCategoriesFromString. type is not
     * assigned here and stays 0.
     */
    public AppItem(String packageName, String displayName, int id, int order, String flags, String categories, boolean modified, boolean enabled) {
        setPackageName(packageName);
        setDisplayName(displayName);
        setOrder(order);
        setFlags(Integer.parseInt(flags));

        setCategoriesFromString(categories);
        setModified(modified);
        setEnabled(enabled);
        pinned = false;
        flagged = false;

    }

    /**
     * Splits on commas, trims each piece and drops blank pieces, then parses the rest. Example: "
     * 3, ,5" becomes [3, 5], and "" becomes an empty array. Any non-numeric piece throws.
     */
    public void setCategoriesFromString(String idsString) {
        ArrayList<String> list = new ArrayList<>();

        String[] temp = idsString.split(",");

        for (String st : temp) {
            String st2 = st.trim();
            if (!st2.equals("")) {
                list.add(st2);
            }

        }
        int[] arr = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = Integer.parseInt(list.get(i));
        }
        setCategoryIds(arr);


    }


    public boolean isEnabled() {
        return enabled;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(int type) {
        this.type = type;
    }

    public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator<AppItem>() {
        @Override
        public AppItem createFromParcel(Parcel in) {
            return new AppItem(in);
        }

        @Override
        public AppItem[] newArray(int size) {
            return new AppItem[size];
        }
    };

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }


    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns true and sets modified when any field differs. It never clears modified. The display
     * name is compared ignoring case, so a case-only rename is not recorded. The package name is
     * compared exactly.
     */
    public boolean updateFrom(String pkg, String name, String flags, String categories, boolean status) {
        boolean modified = false;

        if (!this.displayName.equalsIgnoreCase(name)) {
            modified = true;
            this.displayName = name;

        }

        if (!this.packageName.equals(pkg)) {
            this.packageName = pkg;
            modified = true;
        }

        int newFlags = Integer.parseInt(flags);

        if (newFlags != this.flags) {
            modified = true;
            this.flags = newFlags;
        }


        // The comparison is textual against the canonical "a,b" form. Example: incoming "3, 5"
        // differs from stored "3,5", so it is reparsed to the same ids but still counts as a
        // change.
        if (!categories.equals(getCategoriesString())) {
            modified = true;
            setCategoriesFromString(categories);

        }
        if (enabled != status) {
            modified = true;
            enabled = status;
        }
        if (modified) {

            this.modified = true;
            return true;
        } else {
            return false;
        }


    }

    /**
     * Copies identity, type, order, flags and categories, but leaves enabled, modified, pinned and
     * flagged as they were. The categories pass through the string form, giving this item its own
     * array.
     */
    public void copyFrom(AppItem app) {
        this.packageName = app.packageName;
        this.displayName = app.displayName;
        this.type = app.type;
        this.order = app.order;
        this.flags = app.flags;
        setCategoriesFromString(app.getCategoriesString());


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AppItem clone() {

        // Builds the copy through the full constructor, whose setCategoryIds copies the array so
        // the clone shares no array with this item. pinned and flagged come out false.
        return new AppItem(this.packageName, this.displayName, this.type, this.order, this.flags, this.categoryIds, this.modified, this.enabled);
    }

    @Override
    public int compareTo(AppItem app) {

        return this.getPackageName().compareToIgnoreCase(app.getPackageName());
    }


    /**
     * Ignores enabled, modified, pinned and flagged. Names and the category string are compared
     * ignoring case; type, order and flags are compared exactly.
     */
    public boolean differsFrom(AppItem app) {
        String categories1 = this.getCategoriesString();
        String categories2 = app.getCategoriesString();
        return !packageName.equalsIgnoreCase(app.packageName) ||
                !displayName.equalsIgnoreCase(app.displayName) ||
                type != app.type ||
                order != app.order ||
                flags!= app.flags ||
                !categories1.equalsIgnoreCase(categories2);
    }

    public int getOrder() {
        return order;
    }

    public int[] getCategoryIds() {
        // Hands out the internal array itself, so a caller writing into it changes this item.
        return categoryIds;
    }

    /**
     * Joins the ids with commas and no spaces. Example: [3, 5] gives "3,5", and an empty array
     * gives "".
     */
    public String getCategoriesString() {

        String string = "";
        if (categoryIds.length > 0) {

            string = string + categoryIds[0];

            for (int i = 1; i < categoryIds.length; i++) {
                string = string + ",";
                string = string + categoryIds[i];
            }
        }
        return string;
    }

    public boolean isFlagged() {
        return flagged;
    }


    public boolean hasFlags(){
        return flags!=0;
    }

    public int getType() {
        return type;
    }

    public boolean isPinned() {
        return pinned;
    }


    public String getPackageName() {
        return packageName;
    }

    public String getDisplayName() {
        return displayName;
    }


    /**
     * Returns the first category id, or 0 when the item has no categories.
     */
    public int getPrimaryCategory() {
        if (categoryIds.length > 0)
            return categoryIds[0];
        else
            return 0;
    }


    public boolean isModified() {
        return modified;
    }


    /**
     * The flags parameter is Parcelable's write-flags argument, which shadows the field, so the
     * item's own flags are written through getFlags().
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.getPackageName());
        dest.writeString(this.getDisplayName());
        dest.writeInt(this.getType());
        dest.writeInt(this.getOrder());
        dest.writeInt(this.getFlags());
        dest.writeInt(this.getCategoryIds().length);
        dest.writeIntArray(this.getCategoryIds());
        dest.writeByte((byte) (this.isModified() ? 1 : 0));
        dest.writeByte((byte) (this.isEnabled() ? 1 : 0));

    }


    public void setOrder(int order) {
        this.order = order;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Copies element by element, so later changes to the caller's array do not reach this item. A
     * null array throws.
     */
    public void setCategoryIds(int[] categoryIds) {
        this.categoryIds = new int[categoryIds.length];
        for (int i = 0; i < categoryIds.length; i++) {
            this.categoryIds[i] = categoryIds[i];
        }
    }

}
