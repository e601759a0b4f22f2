/*
 * Named mark inside a recording, holding a time in milliseconds (BookmarkAdapter divides it by
 * 1000 and shows it as mm:ss) and optionally a recording path. It can be parcelled and copied with
 * clone.
 */
package com.sollatra.automaticcallrecorder.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class Bookmark implements Parcelable, Cloneable{
    private String name, recordingPath;
    private long time;

    public static final Creator<Bookmark> CREATOR = new Creator<Bookmark>() {
        @Override
        public Bookmark createFromParcel(Parcel in) {
            return new Bookmark(in);
        }

        @Override
        public Bookmark[] newArray(int size) {
            return new Bookmark[size];
        }
    };

    /**
     * Path-based form; the time stays 0.
     */
    public Bookmark(String name, String recordingPath) {
        this.name = name;
        this.recordingPath = recordingPath;
        this.time = 0;
    }

    /**
     * Time-based form; recordingPath stays null.
     */
    public Bookmark(String name, long time) {
        this.name = name;
        this.time = time;
    }

    @Override
    public Bookmark clone() {
        try {
            // Because the class implements Cloneable, super.clone does not throw here; the catch
            // only satisfies the checked exception.
            return (Bookmark) super.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new Error("Something impossible just happened");
        }
    }

    /**
     * Reads fields in the order writeToParcel writes them, name then time, so a change to one must
     * be mirrored in the other.
     */
    protected Bookmark(Parcel in) {
        name = in.readString();
        time = in.readLong();
    }

    public void setName(String newName){
        this.name = newName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong(time);
    }

    public String getName() {
        return name;
    }

    public String getRecordingPath() {
        return recordingPath;
    }

    public long getTime() {
        return time;
    }

}
