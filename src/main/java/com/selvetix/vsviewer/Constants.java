/*
 * Shared string keys, action names and numeric settings used across the app; every member is a
 * static final constant, so each value is inlined where it is referenced and a change needs the
 * users recompiled.
 */
package com.selvetix.vsviewer;

public class Constants
{
    
    /**
     * Each key must be identical on the writing and the reading side; changing the string rather
     * than the constant name breaks lookups of values stored under the old key.
     */
    public static final String EXTRA_MESSAGE_FROM               = "from";
    public static final String EXTRA_MESSAGE_DATA               = "data";
    
    public static final String EXTRA_DEVICE_LIST                = "device_list";
    public static final String EXTRA_DEVICE                     = "device";
    public static final String EXTRA_CHANNEL_LIST               = "channel_list";
    public static final String EXTRA_CHANNEL_ID                 = "channel_id";
    public static final String EXTRA_CHANNEL_SEQUENCE           = "channel_sequence";
    public static final String EXTRA_EVENT_FILTER               = "event_filter";
    public static final String EXTRA_IS_SUCCESS                 = "success";
    public static final String EXTRA_PAGE                       = "page";
    public static final String EXTRA_SIMPLE_DATE_TIME           = "date_time";
   
    public static final String EXTRA_VIDEO_COUNT                = "video_count";
    public static final String EXTRA_NOTIFICATION               = "notification";
    public static final String EXTRA_SIMPLE_DATE_TIME_START     = "date_time_start";
    public static final String EXTRA_SIMPLE_DATE_TIME_END       = "date_time_end";
    
    public static final String EXTRA_TIME_MILLIS                = "millis";
    
    public static final String EXTRA_IS_FROM_PUSH_NOTIFICATION  = "EXTRA_IS_FROM_PUSH_NOTIFICATION";
    public static final String EXTRA_PUSH_NOTIFICATION_UTC      = "EXTRA_PUSH_NOTIFICATION_UTC";
	public static final String EXTRA_DEVICE_GROUP               = "EXTRA_DEVICE_GROUP";

    /**
     * Action names carry the app package as a prefix so they stay distinct from actions of other
     * apps.
     */
    public static final String ACTION_MESSAGE_RECEIVED          = "com.selvetix.vsviewer.action.GCM_MESSAGE_RECEIVED";
    public static final String ACTION_REGISTRATION_COMPLETE     = "com.selvetix.vsviewer.action.GCM_REGISTRATION_COMPLETE";
    public static final String SENDER_ID                        = "YOUR_GCM_SENDER_ID";
    /**
     * 3 * 60 * 1000 = 180000 ms, the same span as PLAYBACK_REWIND_MINUTES; change both together or
     * they disagree.
     */
    public static final int PLAYBACK_REWIND_MILLIS              = 3 * 60 * 1000;  // 3 minutes
    public static final int PLAYBACK_REWIND_MINUTES             = 3;
    /**
     * Event playback rewinds by one minute instead of the three used above.
     */
    public static final int EVENT_PLAYBACK_REWIND_MINUTES       = 1;


    /**
     * Plain 0 and 1 codes for a negative or positive choice.
     */
    public static final int NEGATIVE = 0;
    public static final int POSITIVE = 1;
    
}
