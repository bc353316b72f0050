package com.selvetix.vsviewer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One video channel of a device as listed in its device_info.xml: id, type, RTSP stream paths
 * (main stream first, then the sub stream) and PTZ support. Passed in "channel_list" extras.
 */
public class Channel implements Parcelable
{
    private int mId;
    private String mType;
    private ArrayList<String> mStreamUris;
    private boolean mSupportPtz;

    public Channel()
    {
        mStreamUris = new ArrayList<String>();
    }

    public int getId()
    {
        return mId;
    }

    public void setId(int id)
    {
        mId = id;
    }

    public String getType()
    {
        return mType;
    }

    public void setType(String type)
    {
        mType = type;
    }

    /**
     * Streams keep the order they are added in.
     */
    public void addStreamUri(String uri)
    {
        mStreamUris.add(uri);
    }

    public ArrayList<String> getStreamUris()
    {
        return mStreamUris;
    }

    public boolean supportPtz()
    {
        return mSupportPtz;
    }

    public void setSupportPtz(boolean supportPtz)
    {
        mSupportPtz = supportPtz;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Write order must match Channel(Parcel).
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mType);
        dest.writeStringList(mStreamUris);
        dest.writeInt(mSupportPtz ? 1 : 0);
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>()
    {
        @Override
        public Channel createFromParcel(Parcel in)
        {
            return new Channel(in);
        }

        @Override
        public Channel[] newArray(int size)
        {
            return new Channel[size];
        }
    };

    private Channel(Parcel in)
    {
        mId         = in.readInt();
        mType       = in.readString();
        mStreamUris = in.createStringArrayList();
        mSupportPtz = in.readInt() == 1;
    }
}
