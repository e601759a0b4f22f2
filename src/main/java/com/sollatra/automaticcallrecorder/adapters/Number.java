package com.sollatra.automaticcallrecorder.adapters;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone number of the include or exclude list, with the contact it belongs to (-1 for none).
 * isChecked marks it as picked in the contact search and is not parceled.
 */
public class Number implements Parcelable {

    public static final Creator<Number> CREATOR = new Creator<Number>() {
        @Override
        public Number createFromParcel(Parcel in) {
            return new Number(in);
        }

        @Override
        public Number[] newArray(int size) {
            return new Number[size];
        }
    };

    private final String number, name;
    private final long contactID;
    public boolean isChecked;

    public Number(String number, String name) {
        this(number, name, -1);
    }

    public Number(String number, String name, long contactID) {
        this.number = number;
        this.name = name;
        this.contactID = contactID;
    }

    protected Number(Parcel in) {
        number = in.readString();
        name = in.readString();
        contactID = in.readLong();
    }

    public String getNumber() {
        return number;
    }

    /**
     * Falls back to the number when the name is null or empty, as Call does.
     */
    public String getDisplayName() {
        return hasDisplayName() ? name : number;
    }

    public boolean hasDisplayName() {
        return name != null && !name.isEmpty();
    }

    public long getContactID() {
        return contactID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(name);
        dest.writeLong(contactID);
    }
}
