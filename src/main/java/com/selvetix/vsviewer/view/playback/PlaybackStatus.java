/*
 * Integer codes for playback states and commands shared with the native player: the same values
 * are read back from getPlaybackStaus and sent to playbackAction, and SEEKBAR is the mode used
 * while the progress bar is dragged.
 */
package com.selvetix.vsviewer.view.playback;

public class PlaybackStatus {
    public static final int PLAYBACK_STATUS_STOP = 0;
    public static final int PLAYBACK_STATUS_PLAY = 1;
    public static final int PLAYBACK_STATUS_PAUSE = 2;
    public static final int PLAYBACK_STATUS_STEP_FORWARD = 3;
    public static final int PLAYBACK_STATUS_STEP_REWIND = 4;
    /**
     * Fast-forward and rewind codes each rise with speed.
     */
    public static final int PLAYBACK_STATUS_FAST_FORWARD2X = 5;
    public static final int PLAYBACK_STATUS_FAST_FORWARD4X = 6;
    public static final int PLAYBACK_STATUS_FAST_FORWARD8X = 7;
    public static final int PLAYBACK_STATUS_FAST_FORWARD16X = 8;
    public static final int PLAYBACK_STATUS_FAST_REWIND1X = 9;
    public static final int PLAYBACK_STATUS_FAST_REWIND2X = 10;
    public static final int PLAYBACK_STATUS_FAST_REWIND4X = 11;
    public static final int PLAYBACK_STATUS_FAST_REWIND8X = 12;
    public static final int PLAYBACK_STATUS_FAST_REWIND16X = 13;
    public static final int PLAYBACK_STATUS_SEEKBAR = 14;
}
