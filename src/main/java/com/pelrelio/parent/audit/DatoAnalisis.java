package com.pelrelio.parent.audit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class DatoAnalisis implements Parcelable {
    @Expose
    private String label;
    @Expose
    private int count;

    /**
     * Reads label then count, the same order writeToParcel uses.
     */
    protected DatoAnalisis(Parcel in) {
        label = in.readString();
        count = in.readInt();
    }

    public static final Creator<DatoAnalisis> CREATOR = new Creator<DatoAnalisis>() {
        @Override
        public DatoAnalisis createFromParcel(Parcel in) {
            return new DatoAnalisis(in);
        }

        @Override
        public DatoAnalisis[] newArray(int size) {
            return new DatoAnalisis[size];
        }
    };
    public DatoAnalisis(String label, int count) {
        setLabel(label);
        setCount(count);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(android.os.Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by this Parcelable object instance.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object other) {
        // Two instances are equal when the counts match and the labels are equal; two null labels
        // count as equal.
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        final DatoAnalisis other1 = (DatoAnalisis) other;
        if (this.getCount() != other1.getCount())
            return false;

        if (getLabel() == null) {
            if (other1.getLabel() != null) {
                return false;
            }
        }
        else if (!getLabel().equals(other1.getLabel())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal instances hash alike, and a null label
        // contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + this.getCount();
        return prime * result + ((getLabel() == null) ? 0 : getLabel().hashCode());
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes label then count; the order must match the Parcel constructor.
        dest.writeString(this.getLabel());
        dest.writeInt(this.getCount());
    }
}
