package com.selvetix.vsviewer;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvetix.vsviewer.provider.DeviceGroupTable;

/**
 * A named group of devices, stored in DeviceGroupTable; devices point to it through their
 * GROUP_ID. Passed in "EXTRA_DEVICE_GROUP" extras.
 */
public class DeviceGroup implements Parcelable
{
    private int mId;
    private String mName;

    /**
     * mId stays 0 until the group is read back from a cursor or parcel.
     */
    public DeviceGroup()
    {
    }

    public DeviceGroup(DeviceGroup group)
    {
        mId   = group.mId;
        mName = group.mName;
    }

    /**
     * Reads a cursor queried with DeviceGroupTable.PROJECTION.
     */
    public static DeviceGroup fromCursor(Cursor cursor)
    {
        DeviceGroup group = new DeviceGroup();
        group.mId   = cursor.getInt(DeviceGroupTable.ColumnIndices.ID);
        group.mName = cursor.getString(DeviceGroupTable.ColumnIndices.NAME);
        return group;
    }

    /**
     * mId is not written; the row id comes from the database on insert.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(DeviceGroupTable.ColumnNames.NAME, mName);
        return values;
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mName);
    }

    public static final Parcelable.Creator<DeviceGroup> CREATOR = new Parcelable.Creator<DeviceGroup>()
    {
        @Override
        public DeviceGroup createFromParcel(Parcel in)
        {
            return new DeviceGroup(in);
        }

        @Override
        public DeviceGroup[] newArray(int size)
        {
            return new DeviceGroup[size];
        }
    };

    private DeviceGroup(Parcel in)
    {
        mId   = in.readInt();
        mName = in.readString();
    }
}
