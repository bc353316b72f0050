/*
 * Holds one device's connection settings and status and converts it three ways: from a database
 * Cursor row by column position, to ContentValues keyed by column name, and to and from a Parcel
 * in a fixed field order. The password is kept in whatever form SecureUtils.encrypt returns;
 * setPassword encrypts and getPassword decrypts, both needing a Context, while every conversion
 * moves the stored form unchanged. The online flag is copied and parcelled but never read from or
 * written to the database, so a Device built by fromCursor starts offline.
 */
package com.selvetix.vsviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvetix.vsviewer.util.SecureUtils;

public class Device implements Parcelable
{
    /**
     * Stream selector stored in mStreamType; a value of 2 makes both isPrimaryStream and
     * isSecondaryStream return false.
     */
    public static final int STREAM_TYPE_PRIMARY      = 0;
    public static final int STREAM_TYPE_SECONDARY    = 1;
    public static final int STREAM_TYPE_TERTIARY     = 2;

    public static final int PUSH_NOT_ENABLED         = 0;
    public static final int PUSH_ENABLED             = 1;

    public static final int PUSH_NOT_REGISTERED      = 0;
    public static final int PUSH_REGISTERED          = 1;

    public static final String MAC_EMPTY             = "00:00:00:00:00:00";
    public static final String MAC_BAD_REQUEST       = "400";
    public static final String MAC_DEVICE_NO_NETWORK = "devNoNetwork";
    /**
     * -1 marks a channel count that is not yet known; the no-argument constructor starts there.
     */
    public static final int CHANNEL_COUNT_UNKNOWN    = -1;

    /**
     * Defaults applied only by the no-argument constructor; fromCursor calls that constructor and
     * then overwrites both ports with the stored columns.
     */
    private static final int DEFAULT_PORT            = 80;
    private static final int DEFAULT_RTSP_PORT       = 554;
    
    /**
     * Row id read from column 0; toContentValues leaves it out and there is no public setter, so
     * it only arrives through fromCursor, the copy constructor or a Parcel.
     */
    private int mId;
    private String mName;
    private String mIp;
    private int mPort;
    private String mUser;
    /**
     * Holds the password as produced by setPassword or as loaded from storage; read it through
     * getPassword(Context) to get the decrypted form.
     */
    private String mPassword;
    private int mStreamType;
    private boolean mPushEnabled;
    private boolean mPushRegistered;
    private long mCreateTime;
    private String mMac;
    private int mChannelCount;
    private int mRtspPort;
    private String mChannelSequence;
    /**
     * Runtime status only: not part of the database row.
     */
    private boolean mIsOnline;
    private String mIp_after_dns_lookup;
    private String mSerialNumber;
	private String mDetectHDDs;
	private String mDetectAlarms;
	private String mDetectMotions;
	/**
	 * Group id, stored under the GROUP_ID column; stays 0 unless set.
	 */
	private int mGroupID;

    public static final String CHANNEL_SEQUENCE_SEPARATOR = ",";
    
    /**
     * Sets the defaults a new entry starts with; id, group id and create time stay 0, the online
     * flag false and every string null until set.
     */
    public Device()
    {
        mPort            = DEFAULT_PORT;
        mRtspPort        = DEFAULT_RTSP_PORT;
        mStreamType     = STREAM_TYPE_SECONDARY;
        mPushEnabled    = false;
        mPushRegistered = false;
        mChannelCount   = CHANNEL_COUNT_UNKNOWN;
    }
    
    /**
     * Field-by-field copy, including the online flag and group id; strings are shared references,
     * and String is immutable.
     */
    public Device(Device device) {
        mId             = device.mId;
        mName           = device.mName;
        mIp             = device.mIp;
        mPort           = device.mPort;
        mRtspPort       = device.mRtspPort;
        mUser           = device.mUser;
        mPassword       = device.mPassword;
        mStreamType     = device.mStreamType;
        mPushEnabled    = device.mPushEnabled;
        mPushRegistered = device.mPushRegistered;
        mCreateTime     = device.mCreateTime;
        mMac            = device.mMac;
        mChannelCount   = device.mChannelCount;
        mChannelSequence = device.mChannelSequence;
        mIsOnline           = device.getIsOnline();
        mIp_after_dns_lookup  = device.getmIp_after_dns_lookup();
        mSerialNumber = device.getmSerialNumber();
        mDetectHDDs = device.getmDetectHDDs();
        mDetectAlarms = device.getmDetectAlarms();
        mDetectMotions = device.getmDetectMotions();
		setmGroupID(device.getmGroupID());

    }
    
    /**
     * Reads columns by index 0 to 19, so the query must select them in exactly this order, from id
     * through group id; push flags are true only for the stored value 1, and mIsOnline is not read
     * and stays false.
     */
    public static Device fromCursor(Cursor cursor)
    {
        Device device       = new Device();
        device.mId          = cursor.getInt(0);
        device.mName        = cursor.getString(1);
        device.mIp          = cursor.getString(2);
        device.mPort        = cursor.getInt(3);
        device.mRtspPort    = cursor.getInt(4);
        device.mUser        = cursor.getString(5);
        device.mPassword    = cursor.getString(6);
        device.mStreamType  = cursor.getInt(7);
        device.mPushEnabled = cursor.getInt(8) == 1;
        device.mPushRegistered = cursor.getInt(9) == 1;
        device.mCreateTime  = cursor.getLong(10);
        device.mMac         = cursor.getString(11);
        device.mChannelCount = cursor.getInt(12);
        device.mChannelSequence = cursor.getString(13);
        device.mIp_after_dns_lookup = cursor.getString(14);
        device.mSerialNumber = cursor.getString(15);
        device.mDetectHDDs = cursor.getString(16);
        device.mDetectAlarms = cursor.getString(17);
        device.mDetectMotions = cursor.getString(18);
        device.setmGroupID(cursor.getInt(19));
        return device;
    }

    /**
     * Writes every persisted field except the id under column-name keys; booleans become 1 or 0 to
     * match fromCursor, which treats only 1 as true, and the online flag is not stored.
     */
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        values.put("name", mName);
        values.put("ip", mIp);
        values.put("port", mPort);
        values.put("rtsp_port", mRtspPort);
        values.put("user", mUser);
        values.put("password", mPassword);
        values.put("stream", mStreamType);
        values.put("push_enabled", mPushEnabled ? 1 : 0);
        values.put("push_registered", mPushRegistered ? 1 : 0);
        values.put("create_time", mCreateTime);
        values.put("mac", mMac);
        values.put("channel_count", mChannelCount);
        values.put("channel_sequence", mChannelSequence);
        values.put("ip_after_dns_lookup", mIp_after_dns_lookup);
        values.put("SerialNumber", mSerialNumber);
        values.put("DetectHDDs", mDetectHDDs);
        values.put("DetectAlarms", mDetectAlarms);
        values.put("DetectMotions", mDetectMotions);
        values.put("GROUP_ID", getmGroupID());
        return values;
    }

    
    public int getId()
    {
        return mId;
    }

    
    private void setId(int id)
    {
        mId = id;
    }

    
    public String getName()
    {
        return mName;
    }

    
    public void setName(String name)
    {
        mName = name;
    }

    
    public String getIp()
    {
        return mIp;
    }

    
    public void setIp(String ip)
    {
        mIp = ip;
    }

    
    public int getPort()
    {
        return mPort;
    }

    
    public void setPort(int port)
    {
        mPort = port;
    }

    
    public int getRtspPort()
    {
        return mRtspPort;
    }

    
    public void setRtspPort(int rtspPort)
    {
        mRtspPort = rtspPort;
    }

    
    public String getUser()
    {
        return mUser;
    }

    
    public void setUser(String user)
    {
        mUser = user;
    }

    
    /**
     * Returns SecureUtils' decryption of the stored mPassword; the Context is passed straight
     * through.
     */
    public String getPassword(Context ctx)
    {
        return SecureUtils.decrypt(ctx, mPassword);
    }

    
    /**
     * Stores only what SecureUtils.encrypt returns; fromCursor, the copy constructor and the
     * Parcel path carry that stored value unchanged.
     */
    public void setPassword(Context ctx, String password)
    {
        mPassword = SecureUtils.encrypt(ctx, password);
    }

    
    public int getStreamType()
    {
        return mStreamType;
    }

    
    public boolean isPrimaryStream()
    {
        return mStreamType == STREAM_TYPE_PRIMARY;
    }

    
    public boolean isSecondaryStream()
    {
        return mStreamType == STREAM_TYPE_SECONDARY;
    }
    
    public void setStreamType(int streamType)
    {
        mStreamType = streamType;
    }

    
    public boolean isPushEnabled()
    {
        return mPushEnabled;
    }

    
    public void setPushEnabled(boolean pushEnabled)
    {
        mPushEnabled = pushEnabled;
    }

    
    public boolean isPushRegistered()
    {
        return mPushRegistered;
    }

    
    public void setPushRegistered(boolean pushRegistered)
    {
        mPushRegistered = pushRegistered;
    }

    
    public long getCreateTime()
    {
        return mCreateTime;
    }

    
    public void setCreateTime(long createTime)
    {
        mCreateTime = createTime;
    }

    
    public String getMac()
    {
        return mMac;
    }

    
    public void setMac(String mac)
    {
        mMac = mac;
    }

    
    public int getChannelCount()
    {
        return mChannelCount;
    }

    
    public void setChannelCount(int channelCount)
    {
        mChannelCount = channelCount;
    }

    
    public String getChannelSequence()
    {
        return mChannelSequence;
    }

    
    public void setChannelSequence(String channelSequence)
    {
        mChannelSequence = channelSequence;
    }

    public boolean getIsOnline() {
    	return mIsOnline;
    }
    
    public void setIsOnline(boolean IsOnline) {
    	   mIsOnline = IsOnline;
    }
    
    public String getmIp_after_dns_lookup() {
    	return mIp_after_dns_lookup;
    }
    
    public void setmIp_after_dns_lookup(String Ip) {
    	mIp_after_dns_lookup = Ip;
    }

    public String getmSerialNumber() {
        return mSerialNumber;
    }

    public void setmSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    
    public String getmDetectHDDs() {
		return mDetectHDDs;
	}

    
    public String getmDetectAlarms() {
		return mDetectAlarms;
	}

	
    public void setmDetectHDDs(String mDetectHDDs) {
		this.mDetectHDDs = mDetectHDDs;
	}

	
    public void setmDetectAlarms(String mDetectAlarms) {
		this.mDetectAlarms = mDetectAlarms;
	}

	
    public int getmGroupID() {
		return mGroupID;
	}

    
    public void setmGroupID(int mGroupID) {
		this.mGroupID = mGroupID;
	}


	/**
	 * Builds a single-line summary of fields up to the channel sequence; the password appears as
	 * held in mPassword rather than through getPassword, later fields such as serial number and
	 * group id are left out, and a null name makes the StringBuilder constructor throw
	 * NullPointerException.
	 */
	public String dump(Context ctx)
    {
        return new StringBuilder(mName)
                .append("--")
                .append("ip: ")
                .append(mIp)
                .append("; ")
                .append("port: ")
                .append(mPort)
                .append("; ")
                .append("rtsp: ")
                .append(mRtspPort)
                .append("; ")
                .append("user: ")
                .append(mUser)
                .append("; ")
                .append("password: ")
                .append(mPassword)
                .append("; ")
                .append("stream: ")
                .append(mStreamType)
                .append("; ")
                .append("push enabled: ")
                .append(mPushEnabled)
                .append("; ")
                .append("push registered: ")
                .append(mPushRegistered)
                .append("; ")
                .append("create time: ")
                .append(mCreateTime)
                .append("; ")
                .append("mac: ")
                .append(mMac)
                .append("; ")
                .append("channel count: ")
                .append(mChannelCount)
                .append("; ")
                .append("channel sequence: ")
                .append(mChannelSequence)
                .toString();
    }
    

	/**
	 * No file descriptors are written, so the flags word is 0.
	 */
	@Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes 21 values in a fixed order that Device(Parcel) reads back one for one; adding,
     * removing or reordering a field here without the same change there shifts every later read.
     * Booleans go out as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mIp);
        dest.writeInt(mPort);
        dest.writeInt(mRtspPort);
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeInt(mStreamType);
        dest.writeInt(mPushEnabled ? 1 : 0);
        dest.writeInt(mPushRegistered ? 1 : 0 );
        dest.writeLong(mCreateTime);
        dest.writeString(mMac);
        dest.writeInt(mChannelCount);
        dest.writeString(mChannelSequence);
        // The online flag travels in the Parcel even though the database row leaves it out, so a
        // parcelled Device keeps its live status.
        dest.writeInt(mIsOnline ? 1 : 0);
        dest.writeString(mIp_after_dns_lookup);
        dest.writeString(mSerialNumber);
        dest.writeString(mDetectHDDs);
        dest.writeString(mDetectAlarms);
        dest.writeString(mDetectMotions);
        dest.writeInt(getmGroupID());
    }
    
    /**
     * Parcelable requires this public static field; the framework calls it to rebuild a Device
     * through the private Parcel constructor.
     */
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>()
    {
        @Override
        public Device createFromParcel(Parcel in)
        {
            return new Device(in);
        }
        
        @Override
        public Device[] newArray(int size)
        {
            return new Device[size];
        }
    };
    
    /**
     * Mirror of writeToParcel, read in the same order; only a written 1 restores a boolean as
     * true.
     */
    private Device(Parcel in)
    {
        mId                 = in.readInt();
        mName               = in.readString();
        mIp                 = in.readString();
        mPort               = in.readInt();
        mRtspPort           = in.readInt();
        mUser               = in.readString();
        mPassword           = in.readString();
        mStreamType         = in.readInt();
        mPushEnabled        = in.readInt() == 1;
        mPushRegistered     = in.readInt() == 1;
        mCreateTime         = in.readLong();
        mMac                = in.readString();
        mChannelCount       = in.readInt();
        mChannelSequence    = in.readString();
        mIsOnline           = in.readInt() == 1;
        mIp_after_dns_lookup  = in.readString();
        mSerialNumber       = in.readString();
        mDetectHDDs         = in.readString();
        mDetectAlarms       = in.readString();
        mDetectMotions      = in.readString();
        setmGroupID(in.readInt());
    }

    public boolean isTUTK()
    {
        return !getIp().contains(".") && getIp().length() >= 20;
    }

	public String getmDetectMotions() {
		return mDetectMotions;
	}

	public void setmDetectMotions(String mDetectMotions) {
		this.mDetectMotions = mDetectMotions;
	}
}
