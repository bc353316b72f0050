/*
 * Shows a row of seven image buttons for recorded-video playback and sends each press to the
 * native player through NativeCalls.playbackAction. It keeps the buttons in step with the player
 * by polling NativeCalls.getPlaybackStaus every 100 ms. Each poll stores the status in
 * currentPlaybackStatus, and only a change updates isPlaying, the play/pause icon and the
 * selection of the two speed buttons; every poll also passes a speed label to the
 * OnSpeedChangeListener. Clicks read the last polled state, so a press acts on state up to one
 * poll old. The previous and next clip buttons hand off to the ClipChangeListener instead of the
 * native player.
 */
package com.selvetix.vsviewer.view.playback;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uoi.android.dvr.R;

/**
 * Playback control bar that polls the native player every 100 ms and sends native playback
 * actions. The numbers are used as follows: 1 play, 2 pause, 3 and 4 single-frame forward and
 * backward, 5 to 8 fast forward 2x to 16x, 9 backward, 10 to 13 fast backward 2x to 16x, and 14
 * seek-bar drag.
 */
public class PlaybackController extends LinearLayout {
    /** The Constant TAG. */
    private static final String TAG = PlaybackController.class.getSimpleName();
    private ImageView playPreviousButton = null;
    private ImageView rewindButton = null;
    private ImageView backwardButton = null;
    private ImageView playButton = null;
    private ImageView forwardButton = null;
    private ImageView fastForwardButton = null;
    private ImageView playNextButton = null;
    /**
     * Starts true until the first status change, so a play-button click before that sends pause.
     */
    private boolean isPlaying = true;
    /**
     * Runs the polling loop; it is created in the constructor, so it exists before
     * onAttachedToWindow uses it.
     */
    private Handler playbackStatusUpdateHandler;
    /**
     * Created lazily on the first status change, on the looper of the thread that makes it.
     */
    private Handler buttonUiHandler;
    /**
     * Created lazily on the first poll; the label update it posts runs after the current poll
     * returns.
     */
    private Handler playbackSpeedHandler;
    private OnSpeedChangeListener mOnSpeedChangeListener;
    private ClipChangeListener mClipChangeListener;
    /**
     * Last status read from the native player; it starts at 0, so the first poll counts as a
     * change unless the player reports 0.
     */
    private int currentPlaybackStatus;
    /**
     * Poll period in milliseconds, about ten polls a second.
     */
    private static final int PLAYBACK_STATUS_UPDATE_DELAY = 100;

    //Get current playback satus
    final Runnable checkPlaybackStatusTask = new Runnable() {
        @Override
        public void run() {
            // The status is read first, so the speed label posted next reflects this poll.
            checkPlaybackStatus();
            updatePlaybackSpeed();
            // Reschedules itself, so polling runs from construction until onDetachedFromWindow
            // removes it, and again from onAttachedToWindow. Each round also posts the speed
            // label update.
            playbackStatusUpdateHandler.postDelayed(checkPlaybackStatusTask, PLAYBACK_STATUS_UPDATE_DELAY);
        }
    };

    /**
     * True until the user presses any button of the bar; while true, a paused player is told to
     * play again on each poll. setMySelfEnabled(false) sets it back to true.
     */
    boolean mUserHasNotClickPlayPause = true;
    //Update UI
    final Runnable changePlayButtonTask = new Runnable() {
        @Override
        public void run() {
            // isPlaying reflects the last status change, so the icon offers pause while playing
            // and play while paused or stepping.
            if (isPlaying) {
                playButton.setImageResource(R.drawable.ic_pause_black_24dp);
            } else {
                playButton.setImageResource(R.drawable.ic_play_arrow_24dp);
            }
        }
    };
    //Update UI
    final Runnable updateSpeedTask = new Runnable() {
        @Override
        public void run() {
            // Runs every poll, so the listener gets the same label about ten times a second even
            // when nothing changed; with no listener set, nothing is sent.
            if (mOnSpeedChangeListener != null) {
                switch (currentPlaybackStatus) {
                    //PLAY
                    case PlaybackStatus.PLAYBACK_STATUS_PLAY:
                    
                    //PAUSE
                    case PlaybackStatus.PLAYBACK_STATUS_PAUSE:
                    
                    //PLAYBACK_STATUS_FWD
                    case PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD: 
                    
                    //PLAYBACK_STATUS_BWD 
                    case PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND:
                    
                    //SEEK BAR DRAG
                    case PlaybackStatus.PLAYBACK_STATUS_SEEKBAR:
                        // Normal speed, pause, single steps and seek drag all clear the label to
                        // an empty string.
                        mOnSpeedChangeListener.onSpeedChange("");
                        break;
                        
                    //FFD x2
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X: 
                        mOnSpeedChangeListener.onSpeedChange("FFW 2X");
                        break;
                        
                    //FFD x4
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X:
                        mOnSpeedChangeListener.onSpeedChange("FFW 4X");
                        break;  
                        
                    //FFD x8
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X:
                        mOnSpeedChangeListener.onSpeedChange("FFW 8X");
                        break;
                        
                    //FFD x16
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X:
                        mOnSpeedChangeListener.onSpeedChange("FFW 16X");
                        break;
                        
                    //FBW x1
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X:
                        // Plain backward playback shows BW with no multiplier.
                        mOnSpeedChangeListener.onSpeedChange("BW");
                        break;
                        
                    //FBW x2
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X:
                        mOnSpeedChangeListener.onSpeedChange("FBW 2X");
                        break;
                        
                    //FBW x4
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X:
                        mOnSpeedChangeListener.onSpeedChange("FBW 4X");
                        break;
                        
                    //FBW x8
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X:
                        mOnSpeedChangeListener.onSpeedChange("FBW 8X");
                        break;
                        
                    //FBW x16
                    case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X:
                        mOnSpeedChangeListener.onSpeedChange("FBW 16X");
                        break;
                        
                    // Any other status sends nothing, so the label keeps its last value.
                    default:
                        break;
                }
            }
            
        }
    };

    public PlaybackController(Context context) {
        // Chains to the attribute constructor with no attributes.
        this(context, null);
    }

    public PlaybackController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this view and attaches, so findViewById in initControlButtons finds the
        // buttons; this must run before the buttons are wired and before polling starts.
        LayoutInflater.from(context).inflate(R.layout.playback_control, this, true);
        initControlButtons();
        // Polling starts here, before attachment, so the native player is queried even if the view
        // is never attached.
        initPlaybackStatusUpdateHandler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the remove keeps a single loop when the poll posted at construction is still queued
        playbackStatusUpdateHandler.removeCallbacks(checkPlaybackStatusTask);
        playbackStatusUpdateHandler.post(checkPlaybackStatusTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A null token removes every pending post. Each handler is cleared separately because
        // removal only affects messages posted to that handler. Polling stops until the view is
        // attached again.
        playbackStatusUpdateHandler.removeCallbacksAndMessages(null);
        if (buttonUiHandler != null)
            buttonUiHandler.removeCallbacksAndMessages(null);
        if (playbackSpeedHandler != null)
            playbackSpeedHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Makes the given button the only selected speed button; a null view just clears both.
     */
    private void press(View v) {
        initButtonsBackground();
        if (v != null)
            v.setSelected(true);
    }

    /**
     * Only the two speed buttons carry a selected state; the other buttons are never selected.
     */
    private void initButtonsBackground() {
        rewindButton.setSelected(false);
        fastForwardButton.setSelected(false);
    }
    
    /**
     * Pass null to stop label updates; the posted task checks for null each time.
     */
    public void setOnSpeedChangeListener(OnSpeedChangeListener changeListener) {
        mOnSpeedChangeListener = changeListener;
    }
    
    public void setClipChangeListener(ClipChangeListener clipChangeListener) {
        mClipChangeListener = clipChangeListener;
    }
    
    private void initPlaybackStatusUpdateHandler() {
        // A Handler built with no arguments uses the current thread's looper, so the constructor
        // must run on a thread that has one, normally the main thread.
        playbackStatusUpdateHandler = new Handler();
        playbackStatusUpdateHandler.post(checkPlaybackStatusTask);
    }
    
    /**
     * Reads the native status once per poll and compares it with the stored one.
     */
    private void checkPlaybackStatus() {
        int playbackStatus = NativeCalls.getPlaybackStaus();
        // The play action does not change currentPlaybackStatus here; the next poll that reads the
        // new status records the change. While the player stays paused, play is sent again on
        // every poll.
        if (mUserHasNotClickPlayPause && playbackStatus == PlaybackStatus.PLAYBACK_STATUS_PAUSE) {
            //If user has not clicked on play or pause but video is paused
            //Then we need to automatically play the video
            NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PLAY);
        }
        //If there is some change
        if (playbackStatus != currentPlaybackStatus) {
            updateCurrentPlaybackStatus(playbackStatus);
        }
    }
    
    /**
     * Called only when the status changed, so the icon and selection are not refreshed on
     * unchanged polls.
     */
    private void updateCurrentPlaybackStatus(int newStatus) {
        currentPlaybackStatus = newStatus;
        // Statuses 2, 3 and 4 count as not playing, so the button shows play. Every other status,
        // including seek-bar drag (14) and the speed modes, shows pause, and a click then sends
        // pause.
        isPlaying = isChangingButtonToPlay(currentPlaybackStatus) ? false : true;
        updateControlButton();
    }
    
    /**
     * True for pause and both single-step statuses, the states in which the player is stopped on a
     * frame.
     */
    private boolean isChangingButtonToPlay(int newStatus) {
        return (PlaybackStatus.PLAYBACK_STATUS_PAUSE == newStatus
                || PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD == newStatus
                || PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND == newStatus) ? true : false;
    }

    private void updateControlButton() {
        if (buttonUiHandler == null) {
            buttonUiHandler = new Handler();
        }
        // Posted rather than run directly, so the icon changes on a later looper turn, after this
        // poll.
        buttonUiHandler.post(changePlayButtonTask);

        // Deselects fast forward whenever the status leaves FAST_FORWARD2X to FAST_FORWARD16X; the
        // range test relies on those codes being consecutive, 5 to 8 in the class comment.
        // Example: status 14 from a seek drag clears both speed buttons.
        if (!(currentPlaybackStatus >= PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X
                && currentPlaybackStatus <= PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X)) {
            fastForwardButton.setSelected(false);
        }
        // Same for rewind, where the range starts at plain backward playback, 9 to 13 per the
        // class comment, so plain backward keeps the rewind button selected.
        if (!(currentPlaybackStatus >= PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X
                && currentPlaybackStatus <= PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X)) {
            rewindButton.setSelected(false);
        }
    }
    
    private void initControlButtons() {
        // Each findViewById must find its id in the inflated layout; a missing id leaves null, and
        // the following setOnClickListener throws.
        playPreviousButton = (ImageView) findViewById(R.id.skip_previous_btn);
        playPreviousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button clears the auto-resume flag, even clip skipping.
                mUserHasNotClickPlayPause = false;
                if (mClipChangeListener != null)
                    mClipChangeListener.onPrevious();
            }
        });

        //Play backward
        rewindButton = (ImageView) findViewById(R.id.fast_rewind_btn);
        rewindButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserHasNotClickPlayPause = false;
                // The button is selected at once; if the player does not enter a rewind status,
                // the next status change deselects it.
                press(v);
                playRewind();
            }
        });

        //Go back 1 frame
        backwardButton = (ImageView) findViewById(R.id.skip_previous_frame_btn);
        backwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserHasNotClickPlayPause = false;
                // Stepping clears both speed selections; the resulting step status shows the play
                // icon.
                initButtonsBackground();
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND);
            }
        });

        //Play video
        playButton = (ImageView) findViewById(R.id.play_arrow_btn);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initButtonsBackground();
                mUserHasNotClickPlayPause = false;
                // Decides from isPlaying, which comes from the last polled change, so a click
                // before the first change sends pause.
                if (isPlaying) {
                    NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PAUSE);
                } else {
                    NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PLAY);
                }
            }
        });

        //Go forward 1 frame
        forwardButton = (ImageView) findViewById(R.id.skip_next_frame_btn);
        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserHasNotClickPlayPause = false;
                initButtonsBackground();
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD);
            }
        });

        //Play forward
        fastForwardButton = (ImageView) findViewById(R.id.fast_forward_btn);
        fastForwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserHasNotClickPlayPause = false;
                press(v);
                playFastForward();
            }
        });

        playNextButton = (ImageView) findViewById(R.id.skip_next_btn);
        playNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserHasNotClickPlayPause = false;
                initButtonsBackground();
                if (mClipChangeListener != null)
                    mClipChangeListener.onNext();
            }
        });
    }
    
    /**
     * Each press steps the speed up from the last polled status: 2x to 4x to 8x to 16x, where it
     * stays at 16x. From any other status, including rewind, it starts at 2x. Two presses within
     * one poll read the same status and send the same step.
     */
    private void playFastForward() {
        //If video is already played forward
        switch (currentPlaybackStatus) {
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X);
                break;
            default:
                //In this case, it is not fast forwarding yet
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X);
                break;
        }
    }
    
    /**
     * Rewind steps the same way from plain backward playback, 1x to 2x to 4x to 8x to 16x, staying
     * at 16x; from any other status it starts at plain backward playback.
     */
    private void playRewind() {
        switch (currentPlaybackStatus) {
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X);
                break;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X:
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X);
                break;
            default:
                //In this case, it is not rewinding yet
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X);
                break;
        }
    }
    
    private void updatePlaybackSpeed() {
        if (playbackSpeedHandler == null) {
            playbackSpeedHandler = new Handler();
        }
        // Posts the label task each poll; the handler is created on first use.
        playbackSpeedHandler.post(updateSpeedTask);
    }
    
    //Get notification when the playback speed changes 
    public interface OnSpeedChangeListener {
        /**
         * Called on the view's looper thread with an empty string for normal, paused, stepping or
         * seek states, and with a label such as FFW 4X or FBW 2X otherwise.
         */
        void onSpeedChange(String newSpeed);
    }
    
    /**
     * Receives the clip skip buttons; the bar sends no native action for them.
     */
    public interface ClipChangeListener {
        void onNext();
        void onPrevious();
    }
    
    //Enable or disable this component and its children
    public void setMySelfEnabled(boolean enable) {
        // Disabling re-arms auto-resume, so from then on a paused player is told to play on each
        // poll, even while the bar is disabled, until a button is pressed.
        if (!enable) {
            mUserHasNotClickPlayPause = true;
        }
        setViewAndChildrenEnabled(this, enable);
    }
    
    /** 
     * Recursively enables or disables this View and its children elements.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {  
        // Depth-first: each view is set before its children, down the whole tree under this bar.
        view.setEnabled(enabled);  
        if (view instanceof ViewGroup) {  
            final ViewGroup group = (ViewGroup) view;  
            for (int idx = 0; idx < group.getChildCount(); idx++) {  
                setViewAndChildrenEnabled(group.getChildAt(idx), enabled);  
            }  
        } 
    }
}
