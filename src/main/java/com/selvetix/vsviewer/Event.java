/*
 * Describes one event with an id, a date-time string, display date and time, a title, a channel
 * and an event type, and moves it to ContentValues, to and from a Parcel, and from a Cursor. Each
 * path carries a different subset: the Parcel keeps all seven fields, ContentValues only the title
 * and date-time, and a Cursor supplies only the id and title.
 */
package com.selvetix.vsviewer;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Event implements Parcelable {

    /**
     * Codes for mEventType; a new Event has type 0, which reads as EVENT_TYPE_LABEL until set.
     */
    public static final int EVENT_TYPE_LABEL             = 0;
    public static final int EVENT_TYPE_RECORDING         = 1;
    public static final int EVENT_TYPE_ALARM             = 2;
    public static final int EVENT_TYPE_MOTION_DETECTION  = 3;
    public static final int EVENT_TYPE_IMAGE_LOST        = 4;

    private int mId;
    private String mDateTime;
    private String mDisplayDate;
    private String mDisplayTime;
    /**
     * Typed as CharSequence so a styled title can be set, but every conversion stores its
     * toString(), so styling does not survive a Parcel or database round trip, and a null title
     * makes those conversions throw NullPointerException.
     */
    private CharSequence mTitle;
    private int mChannel;
    private int mEventType;


    /**
     * Constructor
     */
    public Event() {

    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getDateTime() {
        return mDateTime;
    }

    public void setDateTime(String dateTime) {
        this.mDateTime = dateTime;
    }

    public String getDisplayDate() {
        return mDisplayDate;
    }

    public void setDisplayDate(String date) {
        this.mDisplayDate = date;
    }

    public String getDisplayTime() {
        return mDisplayTime;
    }

    public void setDisplayTime(String time) {
        this.mDisplayTime = time;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        this.mTitle = title;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        this.mChannel = channel;
    }

    public int getEventType() {
        return mEventType;
    }

    public void setEventType(int eventType) {
        this.mEventType = eventType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
    
    /**
     * Writes the title under "name" and the date-time under "date_time"; the id, display strings,
     * channel and type are not stored.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        values.put("name", mTitle.toString());
        values.put("date_time", mDateTime);
        
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mDateTime);
        dest.writeString(mDisplayDate);
        dest.writeString(mDisplayTime);
        // The title goes out as plain text, and the Parcel constructor reads it back as a String.
        dest.writeString(mTitle.toString());
        dest.writeInt(mChannel);
        dest.writeInt(mEventType);
    }
    
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>()
    {
        @Override
        public Event createFromParcel(Parcel in)
        {
            return new Event(in);
        }
        
        @Override
        public Event[] newArray(int size)
        {
            return new Event[size];
        }
    };

    private Event(Parcel in)
    {
        mId             = in.readInt();
        mDateTime       = in.readString();
        mDisplayDate    = in.readString();
        mDisplayTime    = in.readString();
        mTitle          = in.readString();
        mChannel        = in.readInt();
        mEventType      = in.readInt();
    }

    /**
     * Reads column 0 as the id and column 1 as the title; date-time and display strings stay null,
     * and channel and type stay 0.
     */
    public static Event fromCursor(Cursor cursor)
    {
        Event event = new Event();
        event.setId(cursor.getInt(0));
        event.setTitle(cursor.getString(1));
        return event;
    }
}
