/*
 * Travels two ways: as JSON read back by parse, and as a Parcelable inside intents. The request
 * code is not a constructor argument. It stays 0 until setRequestCode marks the action as a link
 * or a removal.
 */
package com.pelrelio.familychat.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A pending request about a parent of a child device, stored as JSON and passed in notification
 * intents: a link request (request code -10000) or a removal (-10001).
 */
public class ParentAction implements Parcelable {
    private String childUid;
    private String childKey;
    private String email;
    private String uid;
    private int admin;
    private int requestCode;

    public ParentAction(String childUid, String childKey, String email, String uid, int admin) {
        this.childUid = childUid;
        this.childKey = childKey;
        this.email = email;
        this.uid = uid;
        this.admin = admin;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A new field must be added
     * at the same place in both.
     */
    protected ParentAction(Parcel in) {
        childUid = in.readString();
        childKey = in.readString();
        email = in.readString();
        uid = in.readString();
        admin = in.readInt();
        requestCode = in.readInt();
    }

    /**
     * Null for an empty or unreadable text.
     */
    public static ParentAction parse(String json) {
        try {
            // Gson returns null for empty text and throws on malformed JSON, which is caught here.
            // Fields missing from the JSON stay null or 0.
            return new Gson().fromJson(json, ParentAction.class);
        } catch (Exception e) {
            return null;
        }
    }

    public String getChildUid() {
        return childUid;
    }

    public String getChildKey() {
        return childKey;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(childUid);
        dest.writeString(childKey);
        dest.writeString(email);
        dest.writeString(uid);
        dest.writeInt(admin);
        dest.writeInt(requestCode);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    /**
     * Parcelable needs this creator to rebuild actions from a parcel, one at a time or as arrays.
     */
    public static final Creator<ParentAction> CREATOR = new Creator<ParentAction>() {
        @Override
        public ParentAction createFromParcel(Parcel in) {
            return new ParentAction(in);
        }

        @Override
        public ParentAction[] newArray(int size) {
            return new ParentAction[size];
        }
    };
}
