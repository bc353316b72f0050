/*
 * Keeps a playback seek bar, its overlay bar and two time labels in step with the native player,
 * and turns user drags back into native seek and play or pause commands. It polls the player every
 * 500 ms on the handler, starting at construction, stopping on detach and restarting on attach.
 * Native progress is relative to the current segment, so values going both ways are shifted by
 * mMiddleStartProgress, the bar fraction where that segment began, which the overlay bar marks.
 * When playing progress passes an end threshold, the clip change listener is asked for the next
 * clip. Time text is also pushed to the optional IUpdateTime.
 */
package com.selvetix.vsviewer.view.playback;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;

import uoi.android.dvr.R;

public class PlaybackProgressController extends LinearLayout {

    /**
     * Scale between fractions and integer bar positions: a native fraction of 0.4 becomes 400, and
     * getProgressOfSeekBar divides it back.
     */
    private  static final int MAX_VALUE_OF_SEEKBAR = 1000;
    private  static final  int UPDATE_DELAY = 500;

    /**
     * Clip length in seconds, used only to turn a fraction into elapsed and remaining time; being
     * static, every instance shares it.
     */
    public static int playbackLength = 180;

    private TextView countTextView  = null;
    private TextView countDownTextView  = null;

    private SeekBar progressSeekBar  = null;
    private ProgressBar progress_overlay_bar = null;

    /**
     * Last bar positions written; the checks compare against these so the views are updated only
     * when the integer value changes.
     */
    private int currentDownloadingProgress = 0;
    private int currentPlayingProgress = 0;

    /**
     * Native status captured when a drag starts, so the drag end can return to pause or play; it
     * is -1 until the first drag.
     */
    private int recordedPlaybackStatus = -1;

    /**
     * Bar fraction where the current segment starts; 0 means playback from the beginning, and
     * isPlaybackFromMiddle relies on that.
     */
    public  float mMiddleStartProgress = 0f;

    private PlaybackController.ClipChangeListener mClipChangeListener;

    private IUpdateTime mIUpdateTime;

    private Handler progressUpdateHandler;
    /**
     * Reposts itself after every poll, so once posted it keeps running every 500 ms until
     * onDetachedFromWindow removes it; onAttachedToWindow starts it again.
     */
    final Runnable checkProgressTask = new Runnable(){
        @Override
        public void run() {
            checkPlaybackProgress();
            progressUpdateHandler.postDelayed(checkProgressTask, UPDATE_DELAY);
        }
    };

    public PlaybackProgressController(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.playback_progress, this, true);
        initUIComponents();
        initProgressUpdateHandler();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // the remove keeps a single loop when the poll posted at construction is still queued
        progressUpdateHandler.removeCallbacks(checkProgressTask);
        progressUpdateHandler.post(checkProgressTask);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        progressUpdateHandler.removeCallbacks(checkProgressTask);
    }

    public interface IUpdateTime {
        void updateProgressTime(String passTime,String leftTime);
        void seekBarNotInMemory();
    }

    public void setClipChangeListener(PlaybackController.ClipChangeListener clipChangeListener) {
        this.mClipChangeListener = clipChangeListener;
    }

    public void setIUpdateTime(IUpdateTime iUpdateTime) {
        this.mIUpdateTime = iUpdateTime;
    }

    public void setProgressSeekBarEnable(boolean isEable){
        progressSeekBar.setEnabled(isEable);
    }

    public float getProgressOfSeekBar(){
        return progressSeekBar.getProgress()/(float)MAX_VALUE_OF_SEEKBAR;
    }

    /**
     * A segment that starts exactly at 0 reads the same as no segment.
     */
    public boolean isPlaybackFromMiddle(){
        return mMiddleStartProgress != 0f;
    }

    /**
     * Only clears the start; passing true leaves it unchanged, because a nonzero start comes from
     * markCurrentPlaybackProgress or from a drag outside the buffered range.
     */
    public void setPlaybackFromMiddle(boolean isFromMiddle){
        if(!isFromMiddle){
            mMiddleStartProgress = 0f;
        }
    }

    /**
     * Makes the bar's present position the new segment start and draws the overlay up to it, e.g.
     * bar at 250 gives a start of 0.25 and overlay 250.
     */
    public void markCurrentPlaybackProgress(){
        float currentProgress = progressSeekBar.getProgress()/(float)MAX_VALUE_OF_SEEKBAR;
        progress_overlay_bar.setProgress((int)(MAX_VALUE_OF_SEEKBAR * currentProgress));
        mMiddleStartProgress = currentProgress;
    }

    private void initProgressUpdateHandler(){
        // The no-argument Handler binds to the constructing thread's looper, so each poll and the
        // view updates it makes run on that thread.
        progressUpdateHandler = new Handler();
        progressUpdateHandler.post(checkProgressTask);
    }

    private void checkPlaybackProgress(){
        // Clearing the overlay on each poll means a start reset through
        // setPlaybackFromMiddle(false) also removes the marker on the next tick.
        if(!isPlaybackFromMiddle()){
            progress_overlay_bar.setProgress(0);
        }
        checkPlayingProgress();
        checkDownloadingProgress();
    }

    private void checkPlayingProgress() {
        // The native fraction is segment-relative; adding the start gives the bar fraction, e.g.
        // 0.1 played in a segment from 0.3 is 0.4. Results outside 0 to 1 are dropped without
        // touching the bar, listener or labels.
        float floatProgress = NativeCalls.getPlaybackPlayProgress();
        floatProgress += mMiddleStartProgress;
        if(0.0f > floatProgress || floatProgress > 1.0f)
            return;

        // End detection runs on every poll before the change check, so onNext can fire on several
        // successive polls while progress stays past the threshold.
        if(isPlayingToTheEnd(floatProgress) && mClipChangeListener != null)
            mClipChangeListener.onNext();

        // Truncates rather than rounds: 0.4567 becomes 456.
        int intProgress = (int) (floatProgress*MAX_VALUE_OF_SEEKBAR);

        if(intProgress != currentPlayingProgress) {
            currentPlayingProgress = intProgress;
            progressSeekBar.setProgress(currentPlayingProgress);
            setCounterTextViews(floatProgress);
        }
    }

    private boolean isPlayingToTheEnd(float progress) {
        int playbackStatus = NativeCalls.getPlaybackStaus();
        // The threshold drops with faster forward play, 0.98 normally, 0.96 at 8x and 0.92 at 16x,
        // so 0.93 counts as the end at 16x but not at normal speed. While dragging, the status is
        // SEEKBAR and nothing counts as the end.
        float lastThreshHold = 0.98f;
        if(playbackStatus == PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X){
            lastThreshHold = 0.92f;
        }else if(playbackStatus == PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X){
            lastThreshHold = 0.96f;
        }
        return !(progress < lastThreshHold)
                && playbackStatus != PlaybackStatus.PLAYBACK_STATUS_SEEKBAR;
    }

    private void checkDownloadingProgress(){
        // Buffered fraction, shifted by the segment start like play progress but with no range
        // check, written as the bar's secondary progress.
        float floatProgress = NativeCalls.getPlaybackDownloadProgress(0);
        floatProgress += mMiddleStartProgress;
        int intProgress = (int) (floatProgress*MAX_VALUE_OF_SEEKBAR);

        if(intProgress != currentDownloadingProgress) {
            currentDownloadingProgress = intProgress;
            progressSeekBar.setSecondaryProgress(currentDownloadingProgress);
        }
    }

    private void setCounterTextViews(float progress){
        // Elapsed seconds are truncated: 0.5 of 180 gives 90, shown as 01:30 and -01:30.
        int passedSecond = (int) (progress*playbackLength);

        countTextView.setText(getDurationString(passedSecond));
        countDownTextView.setText("-" + getDurationString(playbackLength - passedSecond));

        if (mIUpdateTime != null){
            mIUpdateTime.updateProgressTime(getDurationString(passedSecond),"-" + getDurationString(playbackLength - passedSecond));
        }

    }

    private String getDurationString(int durationInSecond){
        // Minutes are not folded into hours: 3725 seconds gives 62:05.
        int minutes = durationInSecond / 60;
        int seconds = durationInSecond % 60;

        return getTwoDigitDecimal(minutes) + ":" + getTwoDigitDecimal(seconds);
    }

    private String getTwoDigitDecimal(int value){
        // Pads to at least two digits: 5 gives 05, while 123 stays 123.
        DecimalFormat twoDigitInteger = new DecimalFormat("00");
        return twoDigitInteger.format(Double.valueOf(value));
    }

    private void initUIComponents() {
        countTextView = (TextView) findViewById(R.id.progress_count);
        countDownTextView = (TextView) findViewById(R.id.progress_count_down);
        progressSeekBar = (SeekBar) findViewById(R.id.progress_seek_bar);
        progress_overlay_bar = (ProgressBar) findViewById(R.id.progress_overlay_bar);

        progressSeekBar.setOnSeekBarChangeListener(seekbarChangeListener);
    }

    private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Calls to setProgress from polling also fire this, so only user drags reach the
            // native seek.
            if(!fromUser)
                return;

            setNativeProgressByCurrentProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Status is saved before the player enters SEEKBAR mode, and that mode also turns off
            // end detection for the drag.
            recordedPlaybackStatus = NativeCalls.getPlaybackStaus();
            NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_SEEKBAR);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A drop past the buffered end or before the segment start is not seeked natively.
            // Instead it becomes the new segment start, the overlay moves there and
            // seekBarNotInMemory is called, with no play or pause restore. Example: start 0.3 and
            // buffered 0.2 give a limit of 0.5, so a drop at 0.6 becomes start 0.6.
            float floatPlayingProgress = seekBar.getProgress()/(float)MAX_VALUE_OF_SEEKBAR;
            float floatDownloadingProgress = NativeCalls.getPlaybackDownloadProgress(0);
            floatDownloadingProgress += mMiddleStartProgress;
            if(floatPlayingProgress > floatDownloadingProgress
                    || floatPlayingProgress < mMiddleStartProgress){

                progress_overlay_bar.setProgress((int)(floatPlayingProgress * MAX_VALUE_OF_SEEKBAR) );
                mMiddleStartProgress = floatPlayingProgress;
                mIUpdateTime.seekBarNotInMemory();
                return;
            }
            // Returns to pause if the player was paused, stepping or already seeking before the
            // drag; otherwise it resumes play.
            if(isRecordedStatusToPause()){
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PAUSE);
            }else {
                NativeCalls.playbackAction(PlaybackStatus.PLAYBACK_STATUS_PLAY);
            }
        }
    };

    /**
     * Clamps the dragged fraction to the buffered end and makes it segment-relative. With start
     * 0.3 and buffered 0.2, a drag to 450 sends 0.15, and a drag to 700 is clamped to 0.5 and
     * sends 0.2.
     */
    private void setNativeProgressByCurrentProgress(int progress) {
        float floatPlayingProgress = progress/(float)MAX_VALUE_OF_SEEKBAR;
        float floatDownloadingProgress = NativeCalls.getPlaybackDownloadProgress(0);
        floatDownloadingProgress += mMiddleStartProgress;
        if(floatPlayingProgress > floatDownloadingProgress)
            floatPlayingProgress = floatDownloadingProgress;

        NativeCalls.setPlaybackPlayProgress(floatPlayingProgress - mMiddleStartProgress);
    }

    private boolean isRecordedStatusToPause() {
        switch (recordedPlaybackStatus) {
            case PlaybackStatus.PLAYBACK_STATUS_PAUSE:
            case PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD:
            case PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND:
            case PlaybackStatus.PLAYBACK_STATUS_SEEKBAR:
                return true;
            default:
                return false;

        }
    }
}
