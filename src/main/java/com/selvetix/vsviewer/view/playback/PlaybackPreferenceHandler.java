/*
 * Keeps playback choices in static fields, so every instance reads and writes the same values, and
 * they last as long as the process. These choices are the picked start time, channel, cut count,
 * cut group, view target and audio flag. Each instance also opens a private SharedPreferences file
 * named after the app name string.
 */
package com.selvetix.vsviewer.view.playback;

import android.content.Context;
import android.content.SharedPreferences;

import uoi.android.dvr.R;

/**
 * This is a helper class for handling playback settings.
 */
public class PlaybackPreferenceHandler {
	
    public static final String TAG = "widget/" + PlaybackPreferenceHandler.class.getSimpleName();

    public static final String PLAYBACK_PICKED_DATE_TIME_KEY = "playback picked date time key";
    public static final String PLAYBACK_AUDIO_ON_KEY = "playback audio on key";
    
    private Context mContext = null;
    private SharedPreferences preferences = null;

    /**
     * -1 means no time has been picked; the first read then fixes it to the current time.
     */
    private static long pickedDateTime = -1;
    private static int currentChannel = 0;
    /**
     * Defaults: cut count 1; channel, group and view target 0; audio off.
     */
    private static int currentCutCount = 1;
    private static int currentCutGroup = 0;
    private static int currentViewTarget = 0;
    private static boolean playbackAudioIsOn = false;

    public PlaybackPreferenceHandler(Context context) {
        mContext = context;
        initPreferences();
    }

    /**
     * Opens the file once per instance; instances share the file because they use the same app
     * name.
     */
    private void initPreferences() {
        if (preferences == null)
            preferences = mContext.getSharedPreferences(getApplicationName(), Context.MODE_PRIVATE);
    }

    private String getApplicationName() {
        return mContext.getString(R.string.app_name);
    }

    /**
     * Sets the picked playback date time.
     * 
     * @param pickedDateTime The picked date time in milliseconds.
     */
    public void setPlaybackPickedDateTime(long pickedDateTime) {
        // Passing -1 makes the next read take the current time again.
        PlaybackPreferenceHandler.pickedDateTime = pickedDateTime;
    }

    /**
     * Gets the picked playback date time, defaulting to the current time.
     * 
     * @return picked date time
     */
    public long getPlaybackPickedDateTime() {
        // The first read with no time picked stores the current time, so repeated reads return the
        // same moment until a new one is set.
        if (-1 == pickedDateTime)
            pickedDateTime = System.currentTimeMillis();
        return pickedDateTime;
    }

    public void setPlaybackCurrentCutGroup(int cutGroup) {
        PlaybackPreferenceHandler.currentCutGroup = cutGroup;
    }

    public int getPlaybackCurrentCutGroup() {
        return currentCutGroup;
    }    
    
    public void setPlaybackViewTarget(int viewTarget) {
        PlaybackPreferenceHandler.currentViewTarget = viewTarget;
    }

    public int getPlaybackViewTarget() {
        return currentViewTarget;
    }
    
    public void setPlaybackCurrentChannel(int currentChannel) {
        PlaybackPreferenceHandler.currentChannel = currentChannel;
    }

    public int getPlaybackCurrentChannel() {
        return currentChannel;
    }
    
    public void setPlaybackCutCount(int cutCount) {
        PlaybackPreferenceHandler.currentCutCount = cutCount;
    }

    public int getPlaybackCutCount() {
        return currentCutCount;
    }
    
    public void setPlaybackAudioOn(boolean isPlaybackAudioOn) {
        playbackAudioIsOn = isPlaybackAudioOn;
    }

    public boolean isPlaybackAudioOn() {
        return playbackAudioIsOn;
    }
}
