/*
 * Holds the criteria for an event search: four event-type flags, a start and end time in epoch
 * milliseconds, and a channel choice made of an all-channels flag plus an explicit channel list.
 * It converts to and from a JSON string through toJsonString and the String constructor, and to
 * and from a Parcel through writeToParcel and the Parcel constructor used by CREATOR. equals
 * compares every field, including the channel list in order.
 */
package com.selvetix.vsviewer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.selvetix.vsviewer.util.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFilter implements Parcelable {

	private static final String TAG = EventFilter.class.getSimpleName();

	private static final String KEY_RECORDING = "recording";
	private static final String KEY_ALARM = "alarm";
	private static final String KEY_MOVING_DETECTION = "moving";
	private static final String KEY_VIDEO_LOST = "lost";
	private static final String KEY_START_MILLIS = "start";
	private static final String KEY_END_MILLIS = "end";
	private static final String KEY_ALL_CHANNELS = "all_channels";
	private static final String KEY_CHANNELS = "channels";

	private static final String SEPARATOR = ",";

	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
	 */
	private static final long DEFAULT_PERIOD = 2 * 60 * 60 * 1000;

	private boolean mRecording = false;
	private boolean mAlarm = true;
	private boolean mMovingDetection = true;
	private boolean mVideoLost = true;
	private long mStartTime;
	private long mEndTime;
	private boolean mAllChannels;
	private ArrayList<Integer> mChannels;

	public EventFilter() {
		long currentTimeMillis = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMillis);
		// Only the seconds field is zeroed. For example, 10:37:42 gives an end of 10:37:00 and a
		// start of 08:37:00, with the millisecond field kept as read from the clock.
		calendar.set(Calendar.SECOND, 0);
		currentTimeMillis = calendar.getTimeInMillis();
		mStartTime = currentTimeMillis - DEFAULT_PERIOD;
		mEndTime = currentTimeMillis;
		mAllChannels = true;
		mChannels = new ArrayList<Integer>();
	}

	/**
	 * Runs the default constructor first, so a missing or malformed key stops parsing at that
	 * point. Fields read before the failure keep their parsed values and the rest keep the
	 * defaults, because the exception is only logged.
	 */
	public EventFilter(String json) {
		this();
		try {
			JSONObject jsonObject = new JSONObject(json);
			mRecording = jsonObject.getBoolean(KEY_RECORDING);
			mAlarm = jsonObject.getBoolean(KEY_ALARM);
			mMovingDetection = jsonObject.getBoolean(KEY_MOVING_DETECTION);
			mVideoLost = jsonObject.getBoolean(KEY_VIDEO_LOST);
			mStartTime = jsonObject.getLong(KEY_START_MILLIS);
			mEndTime = jsonObject.getLong(KEY_END_MILLIS);
			mAllChannels = jsonObject.getBoolean(KEY_ALL_CHANNELS);
			// The channels key is optional because toJsonString omits it for an empty list.
			if (jsonObject.has(KEY_CHANNELS)) {
				String channelsString = jsonObject.getString(KEY_CHANNELS);
				// Skips an empty string, since splitting "" yields one empty token and parseInt
				// would throw on it. A value such as "1,3,5" becomes [1, 3, 5]. A non-numeric
				// token throws, leaving only the channels parsed before it.
				if (!TextUtils.isEmpty(channelsString)) {
					String[] channels = channelsString.split(SEPARATOR);
					for (String channel : channels) {
						mChannels.add(Integer.parseInt(channel));
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage(), e);
		}
	}

	/*
	 * Converting EventFilter to json string
	 * 
	 * @return event filter json string
	 */
	public String toJsonString() {
		// Stays null and is returned as null when building the JSON throws.
		String eventFilterString = null;
		try {
			JSONObject jo = new JSONObject();
			jo.put(KEY_RECORDING, mRecording);
			jo.put(KEY_ALARM, mAlarm);
			jo.put(KEY_MOVING_DETECTION, mMovingDetection);
			jo.put(KEY_VIDEO_LOST, mVideoLost);
			jo.put(KEY_START_MILLIS, mStartTime);
			jo.put(KEY_END_MILLIS, mEndTime);
			jo.put(KEY_ALL_CHANNELS, mAllChannels);
			if (!mChannels.isEmpty()) {
				// Joins with the same separator the String constructor splits on, so [1, 3, 5] is
				// stored as "1,3,5".
				String channelsString = TextUtils.join(SEPARATOR, mChannels);
				jo.put(KEY_CHANNELS, channelsString);
			}
			eventFilterString = jo.toString();
		} catch (JSONException e) {
			LogUtils.e(TAG, e.getMessage(), e);
		}
		return eventFilterString;
	}

	@Override
	public boolean equals(Object o) {
		// Fields are compared one at a time and checking stops at the first mismatch. Channel
		// lists must match in size and in order, so [1, 2] is not equal to [2, 1].
		if (o instanceof EventFilter) {
			EventFilter filter = (EventFilter) o;
			boolean isEquals = mRecording == filter.mRecording;
			if (isEquals)
				isEquals = mAlarm == filter.mAlarm;
			if (isEquals)
				isEquals = mMovingDetection == filter.mMovingDetection;
			if (isEquals)
				isEquals = mVideoLost == filter.mVideoLost;
			if (isEquals)
				isEquals = mStartTime == filter.mStartTime;
			if (isEquals)
				isEquals = mEndTime == filter.mEndTime;
			if (isEquals)
				isEquals = mAllChannels == filter.mAllChannels;
			if (isEquals)
				isEquals = mChannels.size() == filter.mChannels.size();
			if (isEquals) {
				int size = mChannels.size();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						Integer channel = mChannels.get(i);
						isEquals = channel == null ? filter.mChannels.get(i) == null
								: channel.equals(filter.mChannels.get(i));
						if (!isEquals) {
							break;
						}
					}
				}
			}
			return isEquals;
		}
		return false;
	}

	public boolean isRecordingEnabled() {
		return mRecording;
	}

	public void setRecordingEnabled(boolean enable) {
		mRecording = enable;
	}

	public boolean isAlarmEnabled() {
		return mAlarm;
	}

	public void setAlarmEnabled(boolean enable) {
		mAlarm = enable;
	}

	public boolean isMovingDetectionEnabled() {
		return mMovingDetection;
	}

	public void setMovingDetectionEnabled(boolean enable) {
		mMovingDetection = enable;
	}

	public boolean isImageLostEnabled() {
		return mVideoLost;
	}

	public void setImageLostEnabled(boolean enable) {
		mVideoLost = enable;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long milliseconds) {
		mStartTime = milliseconds;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public void setEndTime(long milliseconds) {
		mEndTime = milliseconds;
	}

	public boolean isAllChannelsEnabled() {
		return mAllChannels;
	}

	public void setAllChannelsEnabled(boolean enable) {
		mAllChannels = enable;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller change this filter.
	 */
	public ArrayList<Integer> getChannels() {
		return mChannels;
	}

	public void clearChannels() {
		mChannels.clear();
	}

	/**
	 * Appends to the existing channels rather than replacing them, so call clearChannels first to
	 * replace the list.
	 */
	public void setChannels(ArrayList<Integer> channels) {
		mChannels.addAll(channels);
	}

	public void addChannel(int channel) {
		mChannels.add(channel);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans are written as 1 or 0 ints. The write order must match the read order in the Parcel
	 * constructor exactly. The channel count is written before the channels so the reader knows
	 * how many ints follow.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mRecording ? 1 : 0);
		dest.writeInt(mAlarm ? 1 : 0);
		dest.writeInt(mMovingDetection ? 1 : 0);
		dest.writeInt(mVideoLost ? 1 : 0);
		dest.writeLong(mStartTime);
		dest.writeLong(mEndTime);
		dest.writeInt(mAllChannels ? 1 : 0);
		int size = mChannels.size();
		dest.writeInt(size);
		if (size > 0) {
			for (int channel : mChannels) {
				dest.writeInt(channel);
			}
		}
	}

	/**
	 * Does not call the default constructor, so every field comes from the parcel and no
	 * current-time defaults are computed.
	 */
	public EventFilter(Parcel in) {
		mRecording = in.readInt() == 1;
		mAlarm = in.readInt() == 1;
		mMovingDetection = in.readInt() == 1;
		mVideoLost = in.readInt() == 1;
		mStartTime = in.readLong();
		mEndTime = in.readLong();
		mAllChannels = in.readInt() == 1;
		mChannels = new ArrayList<Integer>();
		int size = in.readInt();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				mChannels.add(in.readInt());
			}
		}
	}

	/**
	 * Android uses this to rebuild filters from a Parcel and to allocate arrays of them.
	 */
	public static final Parcelable.Creator<EventFilter> CREATOR = new Parcelable.Creator<EventFilter>() {

		@Override
		public EventFilter createFromParcel(Parcel source) {
			return new EventFilter(source);
		}

		@Override
		public EventFilter[] newArray(int size) {
			return new EventFilter[size];
		}

	};

}
