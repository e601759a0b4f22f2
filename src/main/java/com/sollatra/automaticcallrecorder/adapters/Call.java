/*
 * Model of one recorded call: number, recording file, date, duration and direction, with contact
 * details and flags filled in later through setters. It is Parcelable so RecordingFragment can put
 * it in an intent, and it carries two UI flags, isSelected and showAnim, that CallAdapter and the
 * fragment toggle directly. The group name is derived once from the call date when the object is
 * built and travels in the parcel, so unparcelling needs no Context.
 */
package com.sollatra.automaticcallrecorder.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sollatra.automaticcallrecorder.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class Call implements Parcelable {

    /**
     * Live list; getBookmarks returns this same list, so callers share it.
     */
    private List<Bookmark> bookmarks = new ArrayList<>();

    public static final Creator<Call> CREATOR = new Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel in) {
            return new Call(in);
        }

        @Override
        public Call[] newArray(int size) {
            return new Call[size];
        }
    };
    private final String groupName;
    private Uri photo = null;
    private String phoneNumber, displayName, recordingPath;
    /**
     * Public and written directly by CallAdapter's listeners and by RecordingFragment.
     */
    public boolean isSelected;
    /**
     * One-shot flag: a selection toggle sets it, and CallAdapter clears it when it plays the check
     * animation.
     */
    private boolean showAnim;
    /**
     * contactID stays -1 until setContactID is called.
     */
    private long callDate, callDuration, contactID = -1, recordingSize;
    private boolean isFavourite, incomingCall;

    public Call(Context context,
                String phoneNumber,
                String recordingPath,
                long date,
                long duration,
                boolean incomingCall) {

        this.phoneNumber = phoneNumber;
        this.recordingPath = recordingPath;
        this.callDate = date;
        this.callDuration = duration;
        this.incomingCall = incomingCall;
        groupName = TimeUtils.getGroupName(context, callDate);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any change to one must be mirrored in
     * the other; an empty photo string comes back as a null photo.
     */
    protected Call(Parcel in) {
        recordingPath = in.readString();
        phoneNumber = in.readString();
        displayName = in.readString();
        groupName = in.readString();
        String uri = in.readString();
        callDate = in.readLong();
        callDuration = in.readLong();
        contactID = in.readLong();
        incomingCall = in.readInt()!=0;
        isFavourite = in.readInt()!=0;

        if(uri!=null && !uri.isEmpty())
            photo = Uri.parse(uri);
        else
            photo = null;

    }

    public void setPhoto(Uri photo) {
        this.photo = photo;
    }
    public void setDisplayName(String name){
        this.displayName = name;
    }

    public void setSize(long size){
        this.recordingSize = size;
    }

    public void setFavourite(boolean bool){
        this.isFavourite = bool;
    }

    public void setContactID(long id) {
        contactID = id;
    }

    public void setShowCheckAnimation(boolean state) {
        this.showAnim = state;
    }
    public void clearBookmarks(){
        bookmarks.clear();
    }

    public void addBookmarks(Bookmark bookmark){
        bookmarks.add(bookmark);
    }

    public List<Bookmark> getBookmarks(){
        return bookmarks;
    }


    public Uri getPhoto() {
        return photo;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Falls back to the phone number when the name is null or empty.
     */
    public String getDisplayName(){
        return (displayName!=null && !displayName.isEmpty()?displayName:phoneNumber);
    }
    public String getPhoneNumber(){
        return phoneNumber;
    }
    public String getRecordingPath(){
        return recordingPath;
    }
    public long getContactID() {
        return contactID;
    }

    public long getCallDate(){
        return callDate;
    }

    public long getCallDuration(){
        return callDuration;
    }

    public long getRecordingSize(){ return recordingSize;}

    /**
     * Checks only for null, so an empty name counts as present here while getDisplayName still
     * returns the number.
     */
    public boolean hasDisplayName(){
        return displayName!=null;
    }

    public boolean isIncomingCall(){
        return incomingCall;
    }

    public boolean isFavouriteCall() {
        return isFavourite;
    }

    public boolean shouldShowCheckAnimation() {
        return showAnim;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(recordingPath);
        dest.writeString(phoneNumber);
        dest.writeString(displayName);
        dest.writeString(groupName);
        // A null photo is written as an empty string, which the parcel constructor turns back into
        // null.
        dest.writeString(photo!=null?photo.toString():"");
        dest.writeLong(callDate);
        dest.writeLong(callDuration);
        dest.writeLong(contactID);
        // Booleans are written as 1 or 0 and read back as "not 0".
        dest.writeInt(incomingCall? 1:0);
        dest.writeInt(isFavourite?1:0);

    }
}
