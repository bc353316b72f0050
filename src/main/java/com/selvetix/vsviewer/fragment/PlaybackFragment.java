/*
 * Plays back recorded video from one recorder as a grid of 1, 4, 9 or 16 cells, one channel per
 * cell, with pages of the channel list reached through a wrapping ViewPager. The channel order
 * comes from the device's saved sequence or the channel list. Each page is rebuilt by
 * showDivisionVideoView: it releases the previous views, builds an RTSP address per channel with
 * the current time range put into the stream path, attaches the views and starts native playback
 * over that page's channel index range. The range is a three-minute window that the previous and
 * next controls move by three minutes. While resumed, a timer polls the device over HTTP every
 * three seconds to colour the video-loss, alarm and disk indicators. Creation also asks for
 * recording days in three months around today. Connection results come back on the views'
 * listener; they count down to re-enable the playback controls and schedule a relayout from the
 * decoded frame size.
 */
package com.selvetix.vsviewer.fragment;

import selvetix.android.jni.NativeCalls;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.vsviewer.Channel;
import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.AlarmListActivity;
import com.selvetix.vsviewer.activity.HDDListActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PermissionManager;
import com.selvetix.vsviewer.util.PlaybackAudioPlayer;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.selvetix.vsviewer.view.NonSwipeableViewPager;
import com.selvetix.vsviewer.view.VideoView.ConnectionResultListener;
import com.selvetix.vsviewer.view.VideoView.OnDoubleTapListener;
import com.selvetix.vsviewer.view.VideoView.OnOneTapListener;
import com.selvetix.vsviewer.view.VideoView.OnScaleListener;
import com.selvetix.vsviewer.view.Widget;
import com.selvetix.vsviewer.view.Widget.SnapshotCallback;
import com.selvetix.vsviewer.view.playback.PlaybackController;
import com.selvetix.vsviewer.view.playback.PlaybackController.ClipChangeListener;
import com.selvetix.vsviewer.view.playback.PlaybackController.OnSpeedChangeListener;
import com.selvetix.vsviewer.view.playback.PlaybackProgressController;
import com.selvetix.vsviewer.view.playback.PlaybackProgressController.IUpdateTime;
import com.selvetix.vsviewer.view.playback.PlaybackVideoView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uoi.android.dvr.R;

/**
 * Receives progress start and end text through IUpdateTime from PlaybackProgressController, and
 * speed text through OnSpeedChangeListener from PlaybackController. Most state is held in fields
 * shared by the lifecycle callbacks, the listeners and the Handler runnables below.
 */
public class PlaybackFragment extends BaseFragment implements IUpdateTime, OnSpeedChangeListener {

    private static final String TAG = PlaybackFragment.class.getSimpleName();

    /**
     * Request codes for the page and channel dialogs. They are sent back through
     * setTargetFragment, and onActivityResult switches on them together with the two activity
     * codes below, so all four values must stay distinct.
     */
    private static final int REQUEST_SELECT_PAGE = 1;
    private static final int REQUEST_SELECT_CHANNEL = 2;

    /**
     * Largest allowed change in height/width ratio before a cell is laid out again. For example,
     * 1080/1920 = 0.5625 against 3/4 = 0.75 differs by 0.1875, which is above 0.0875 and triggers
     * a relayout; 0.5625 against 0.6 differs by 0.0375 and does not.
     */
    private static final float DIFF_RATIO = 0.0875f;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SELECTED_INDEX = "selected";

    private static final String AUDIO_ON = "audio";

    /**
     * Request codes for the HDD and alarm list activities. On return, onActivityResult reloads the
     * matching detection flags from the database.
     */
    private static final int GoToHDDListActivity = 9;
    private static final int GoToAlarmListActivity = 10;

    /**
     * Cells per page. The grid side is taken as (int) sqrt(mVideoCount), so only square counts
     * fill the grid; the division buttons set 1, 4, 9 or 16. getTotalPage divides by this value.
     */
    private int mVideoCount;
    private Device mDevice;
    private ArrayList<Channel> mChannels;
    /**
     * One flag per entry of mVideoViews, at the same index, telling whether that view has been
     * laid out by its decoded size.
     */
    private ArrayList<Boolean> mDecodeBoundsAdjustedList;
    /**
     * Maps a channel id to its Channel. A sequence id missing from this map still gets a cell, but
     * the cell has no data source.
     */
    private SparseArray<Channel> mChannelId2Channel;
    private List<LinearLayout> mVideoViewCells;
    /**
     * Views of the current page in cell order. release() clears this list together with the cell
     * list and the channel id list.
     */
    private List<PlaybackVideoView> mVideoViews;
    /**
     * Channel ids of the current page's views. It is synchronized because onConnectionResult reads
     * it outside the runnable it posts to the UI thread. release() empties it, so results that
     * arrive after a rebuild fail the contains check and are ignored.
     */
    private List<Integer> mVideoViewChannelIds;
    private MainActivity context;
    /**
     * Zero-based page index. The pager position for page n is n + 1, because pager position 0 is a
     * wrap-around placeholder.
     */
    private int mPageIndex;
    /**
     * Channel ids in display order. Page p shows the entries from p * mVideoCount up to the next
     * mVideoCount entries.
     */
    private ArrayList<Integer> mChannelSequence;
    private int mTotalPage;
    private Handler mHandler;
    private PlaybackAudioPlayer mAudioPlayer;
    private Drawable mIconAudioOff;
    private Drawable mIconAudioOn;
    private ImageView mAudioButton;
    private boolean mAudioOn;
    /**
     * Selected cell index within the page, or -1 when no cell is selected. Audio, snapshot and
     * reorder require a selection.
     */
    private int mSelectedVideoViewIndex = -1;
    /**
     * The window's start and end in CommonUtils' simple date-time format. They are put into the
     * stream path in getVideoUri.
     */
    private String mStartDateTime;
    private String mEndDateTime;
    /**
     * Start of the window in milliseconds. It is the base for the clock text in
     * mUpdateDateTimeRunnable and for seeking from the middle.
     */
    private long mStartDateTimeMillis;
    private PlaybackProgressController mProgress;
    private TextView mDateTimeTextView;
    private NonSwipeableViewPager mPager;
    private VideoAdapter mAdapter;
    /**
     * Channel whose page should be shown next. In showDivisionVideoView a value of 0 means the
     * first channel of the sequence.
     */
    private int mTargetChannelId;
    /**
     * Last bounds applied to each cell, one empty Rect per channel at first. Because an empty Rect
     * has zero width, the first AttachVideoViewRunnable for a cell always applies its bounds.
     */
    private ArrayList<Rect> mRectBounds;
    private PlaybackController mController;
    private RelativeLayout mTimeContainer;
    private RelativeLayout mControlContainer;
    private TextView mSpeedTextView;
    private TextView mStatusTextView;
    private TextView mStartTextView;
    private TextView mEndTextView;
    private ImageButton mOpenControl;
    private ImageButton mCloseControl;

    /**
     * Size of the pager last reported by mSizeChangeListener. A value of 0 means unknown, and the
     * code then reads the current container's width and height instead.
     */
    private int mVideoContainerWidth = 0;
    private int mVideoContainerHeight = 0;
    private View mDim_bg_bottom;
    private View mDim_bg_top;
    private View mFloating_panel_for_divisions;
    private RelativeLayout mDivisionContainer;
    private ImageView mGreenLightVloss;
    private View mTvHDDInfo;
    private View mTvAlarmInfo;
    private TextView mTV_title;
    private View mTopBar;
    private View mThree_lights;

    /**
     * Offset that moves the portrait video up. setVideoContainerPadding and the portrait bottom
     * panel height both use it.
     */
    final int mVerticalOffset_dp = 60;

    /**
     * Time of the last previous/next action or page selection. onPrevious and onNext ignore a new
     * request within 1000 ms of it.
     */
    private long mLastClickTime = 0L;

    /**
     * True while a double tap is being handled, so that single-tap fullscreen toggles are skipped.
     */
    private boolean mDoubleTapped;
    /**
     * Grid size in use before a double tap opened a single cell, or 0 when there is none to
     * restore.
     */
    private int mVideoCountOnDoubleTap;
    private int mOrientation;
    private Timer mTimer;
    private View mBottomPanel;
    private ViewGroup mRoot;
    private View mDivision9Button, mDivision16Button;

    /**
     * Number of connection results still expected for the current page. The playback controls are
     * enabled again when it reaches zero.
     */
    private int mCountdownToEnablePlaybackControls = 0;

    private boolean isBoundary = false;

    /**
     * Handler used only to re-enable paging two seconds after a page change.
     */
    private Handler mHandlerForViewPager = new Handler();

    /**
     * Builds a fragment for a three-minute window starting at dateTimeMillis; onCreate turns the
     * millis into start and end strings. When isStartByPushNotification is true, the grid is
     * forced to a single cell.
     */
    public static PlaybackFragment newInstance(Device device, ArrayList<Channel> channels, int targetChannelId, long dateTimeMillis, boolean isStartByPushNotification) {
        PlaybackFragment f = new PlaybackFragment();

        Bundle args = new Bundle();
        args.putParcelable("device", device);
        args.putParcelableArrayList("channel_list", channels);
        args.putInt("channel_id", targetChannelId);
        args.putBoolean("EXTRA_IS_FROM_PUSH_NOTIFICATION", isStartByPushNotification);
        args.putLong("millis", dateTimeMillis);
        f.setArguments(args);

        return f;
    }

    /**
     * Builds a fragment for an explicit start and end in the simple date-time format that
     * CommonUtils.parseSimpleDateTime reads.
     */
    public static PlaybackFragment newInstance(Device device, ArrayList<Channel> channels, int targetChannelId, String startDateTime, String endDateTime) {
        PlaybackFragment f = new PlaybackFragment();

        Bundle args = new Bundle();
        args.putParcelable("device", device);
        args.putParcelableArrayList("channel_list", channels);
        args.putInt("channel_id", targetChannelId);
        args.putString("date_time_start", startDateTime);
        args.putString("date_time_end", endDateTime);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NativeCalls.initVariable(0);

        // The host activity must be a MainActivity; the cast fails otherwise, and later code calls
        // MainActivity members such as getmCameraTitles and mHasPlaybackDataDateSet.
        context = (MainActivity) getActivity();

        Bundle args = getArguments();
        mDevice = args.getParcelable("device");

        mChannels = args.getParcelableArrayList("channel_list");

        // One Rect per channel, indexed later by cell id in AttachVideoViewRunnable.
        mRectBounds = new ArrayList<Rect>();
        for (int i = 0; i < mChannels.size(); i++) {
            mRectBounds.add(new Rect());
        }

        mChannelId2Channel = CommonUtils.parseChannelList(mChannels);
        // The sequence must exist before getTotalPage and the container list, since both use its
        // size.
        mChannelSequence = getChannelSequence();
        mVideoCount = PreferenceUtils.getVideoCount(context);
        // A push notification start always uses a single cell, whatever the saved grid preference
        // is.
        if (args.getBoolean("EXTRA_IS_FROM_PUSH_NOTIFICATION")) {
            mVideoCount = 1;
        }
        mTotalPage = getTotalPage();
        mHandler = new Handler();
        mVideoViewCells = new ArrayList<LinearLayout>();
        mVideoViews = new ArrayList<PlaybackVideoView>();
        mVideoViewChannelIds = Collections.synchronizedList(new ArrayList<Integer>());
        mDecodeBoundsAdjustedList = new ArrayList<Boolean>();

        mAudioPlayer = new PlaybackAudioPlayer(context);
        mIconAudioOn = ContextCompat.getDrawable(context, R.drawable.audio_on);
        mIconAudioOff = ContextCompat.getDrawable(context, R.drawable.audio_off);

        mStartDateTime = args.getString("date_time_start");
        // A non-empty start string selects the explicit range from the second factory. Otherwise
        // the window is built from millis.
        if (!TextUtils.isEmpty(mStartDateTime)) {
            mStartDateTimeMillis = CommonUtils.parseSimpleDateTime(mStartDateTime).getTimeInMillis();
            mEndDateTime = args.getString("date_time_end");
            mTargetChannelId = args.getInt("channel_id");
        }else
        {
            mStartDateTimeMillis = args.getLong("millis");

            // Three minutes in milliseconds is 180000, so a start of 1000 ms gives an end of
            // 181000 ms.
            long endTimeMillis = mStartDateTimeMillis + 1000L * 60 * 3;
            mStartDateTime = CommonUtils.formatSimpleDateTime(mStartDateTimeMillis);
            mEndDateTime = CommonUtils.formatSimpleDateTime(endTimeMillis);
            // When no channel id was passed, 0 makes showDivisionVideoView fall back to the first
            // channel of the sequence.
            mTargetChannelId = args.getInt("channel_id", 0);
        }
        int size = mChannelSequence.size();
        // One container per sequence entry, which is at least as many as there are pages. For
        // example, 10 channels at 4 per page use containers 0 to 2 of 10. Pages are addressed by
        // mPageIndex.
        mVideoContainers = new ArrayList<LinearLayout>(size);
        for (int i = 0; i < size; i++) {
            LinearLayout l = new LinearLayout(context);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            l.setGravity(Gravity.CENTER);
            mVideoContainers.add(l);
        }
        // The adapter reads mVideoContainers and mTotalPage, so it is created after both are set.
        mAdapter = new VideoAdapter();

        // Restores the audio state and the selected cell. showDivisionVideoView(true) in the
        // delayed start keeps this selection if it still fits the grid.
        if (savedInstanceState != null) {
            mAudioOn = savedInstanceState.getBoolean(AUDIO_ON);
            mSelectedVideoViewIndex = savedInstanceState.getInt(SELECTED_INDEX);
            LogUtils.d(TAG, "mAudioOn: ", mAudioOn);
            LogUtils.d(TAG, "mSelectedVideoViewIndex: ", mSelectedVideoViewIndex);
        }

        mOrientation = getResources().getConfiguration().orientation;
        // Zoom stays off until a single-cell page is built.
        Widget.setZoomable(false);

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateFullscreenStatus(true);
        }

        // query the months around the current one for days that have recordings
        final Calendar calendar = Calendar.getInstance();
        try {
            // Calendar.MONTH is zero-based, hence the + 1. In January the calls ask for months 1,
            // then 12 of the previous year, then 2, because the calendar first moves back one
            // month and then forward two.
            queryHasDataDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            calendar.add(Calendar.MONTH, -1);
            queryHasDataDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
            calendar.add(Calendar.MONTH, 2);
            queryHasDataDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        findViews(view);
        mRoot = (ViewGroup) view;
        mProgress.setIUpdateTime(this);

        // The first page is built one second after the view is created, once the pager has been
        // laid out. The size listener is then called by hand with the pager's current size so the
        // padding is computed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress.setPlaybackFromMiddle(false);
                showDivisionVideoView(true);
                mSizeChangeListener.onSizeChanged(mPager.getWidth(), mPager.getHeight());
            }
        }, 1000L);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paging is allowed only when there are more channels than cells.
        updatePagingEnabled();
        // Starts the once-a-second clock update; onPause removes it.
        mHandler.post(mUpdateDateTimeRunnable);

        // Cancels any timer left from an earlier resume, so only one poll runs.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // poll the DVR for video loss, alarm/motion and disk status
        mTimer = new Timer();
        // Every 3000 ms, starting at once, two asynchronous GETs go to param.cgi, for the Info and
        // Storage groups. In P2P mode the host is the loopback address and the port is the mapped
        // HTTP port; otherwise the device's own IP and port are used.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(6000, TimeUnit.MILLISECONDS);
                String url = "http://" +
                        (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp()) +
                        ':' +
                        (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort()) +
                        "/param.cgi?action=list&group=Info";
                Request okRequest = new Request.Builder()
                        .url(url)
                        .build();
                client.newCall(okRequest).enqueue(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is read on OkHttp's callback thread, and only the view changes
                        // are posted to the UI thread.
                        final String strInfo = response.body().string();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The light turns red when "vloss" appears anywhere in the
                                // response, ignoring case, and green otherwise.
                                if (strInfo.toLowerCase().contains("vloss")) {
                                    mGreenLightVloss.setImageResource(R.drawable.red_circle);
                                } else {
                                    mGreenLightVloss.setImageResource(R.drawable.green_circle);
                                }

                                // Both flag strings are needed to judge alarms; otherwise the
                                // alarm button is grey.
                                if (mDevice.getmDetectAlarms() != null && mDevice.getmDetectMotions() != null) {
                                    boolean showAsRed = false;
                                    boolean selectedAlarm_isZero = true;

                                    // Flags are comma-separated, and index j matches the line
                                    // keyed "Info.Image.I" + j; "0" means the entry is not
                                    // watched. For "0,1", only j = 1 is checked: the text after
                                    // "Info.Image.I1" up to the line end must contain "alarm" for
                                    // red.
                                    String[] SelectedAlarms = mDevice.getmDetectAlarms().split(",");
                                    for (int j = 0; j < SelectedAlarms.length; j++) {
                                        if (!SelectedAlarms[j].equals("0")) {
                                            selectedAlarm_isZero = false;
                                            String pattern = "Info.Image.I" + j;
                                            if (strInfo.contains(pattern)) {
                                                String strStatus = strInfo.split(pattern)[1].split("\n")[0];
                                                if (strStatus.toLowerCase().contains("alarm")) {
                                                    showAsRed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Motion flags are checked the same way for "motion". They
                                    // share showAsRed and the all-zero flag with the alarm loop,
                                    // so either a matching alarm or a matching motion turns the
                                    // button red.
                                    String[] SelectedMotions = mDevice.getmDetectMotions().split(",");
                                    for (int j = 0; j < SelectedMotions.length; j++) {
                                        if (!SelectedMotions[j].equals("0")) {
                                            selectedAlarm_isZero = false;
                                            String pattern = "Info.Image.I" + j;
                                            if (strInfo.contains(pattern)) {
                                                String strStatus = strInfo.split(pattern)[1].split("\n")[0];
                                                if (strStatus.toLowerCase().contains("motion")) {
                                                    showAsRed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Grey when no entry is watched, red when a watched entry
                                    // matched, green when watched entries exist and none matched.
                                    if (selectedAlarm_isZero) {
                                        mTvAlarmInfo.setBackgroundResource(R.drawable.selector_grey);
                                    } else {
                                        if (showAsRed) {
                                            mTvAlarmInfo.setBackgroundResource(R.drawable.selector_red);
                                        } else {
                                            mTvAlarmInfo.setBackgroundResource(R.drawable.selector_green);
                                        }
                                    }
                                } else {
                                    mTvAlarmInfo.setBackgroundResource(R.drawable.selector_grey);
                                }
                            }
                        });
                    }
                });

                client = new OkHttpClient();
                client.setConnectTimeout(6000, TimeUnit.MILLISECONDS);
                url = "http://" +
                        (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp()) +
                        ':' +
                        (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort()) +
                        "/param.cgi?action=list&group=Storage";
                okRequest = new Request.Builder()
                        .url(url)
                        .build();
                client.newCall(okRequest).enqueue(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        final String disks = response.body().string();
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Disk flags follow the same comma-separated scheme. For disk j,
                                // the value after "Storage.S" + j + ".Status=" up to the line end
                                // is judged by CommonUtils.isStatusMeanFail, and any failure turns
                                // the button red.
                                if (mDevice.getmDetectHDDs() != null) {
                                    boolean showAsRed = false;
                                    boolean selectedHDD_isZero = true;

                                    String[] SelectedHDDs = mDevice.getmDetectHDDs().split(",");
                                    for (int j = 0; j < SelectedHDDs.length; j++) {
                                        if (!SelectedHDDs[j].equals("0")) {
                                            selectedHDD_isZero = false;
                                            String patternStatus = "Storage.S" + j + ".Status=";
                                            if (disks.contains(patternStatus)) {
                                                String strStatus = disks.split(patternStatus)[1].split("\n")[0];
                                                if (CommonUtils.isStatusMeanFail(strStatus)) {
                                                    showAsRed = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (selectedHDD_isZero) {
                                        mTvHDDInfo.setBackgroundResource(R.drawable.selector_grey);
                                    } else {
                                        if (showAsRed) {
                                            mTvHDDInfo.setBackgroundResource(R.drawable.selector_red);
                                        } else {
                                            mTvHDDInfo.setBackgroundResource(R.drawable.selector_green);
                                        }
                                    }
                                } else {
                                    mTvHDDInfo.setBackgroundResource(R.drawable.selector_grey);
                                }
                            }
                        });
                    }
                });
            }
        }, 0, 3000);
    }

    @Override
    public void onPause() {
        // Stops the clock loop that onResume posted.
        mHandler.removeCallbacks(mUpdateDateTimeRunnable);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AUDIO_ON, mAudioOn);
        outState.putInt(SELECTED_INDEX, mSelectedVideoViewIndex);
        LogUtils.d(TAG, "onSaveInstanceState");
    }

    @Override
    public void onDestroy() {
        // Stops native playback and frees the views before the Handler's pending work is cleared.
        // The containers are cleared next, then the audio player is deleted and the poll timer
        // cancelled.
        release();
        mHandler.removeCallbacksAndMessages(null);
        mVideoContainers.clear();
        mAudioPlayer.delete();
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.action_reorder:
                // Reordering needs a selected cell within the current view list. The dialog opens
                // with that cell's channel id.
                if (mSelectedVideoViewIndex >= 0 && mSelectedVideoViewIndex < mVideoViews.size()) {
                    ChannelSelectDialogFragment fragment = ChannelSelectDialogFragment.newInstance(mChannels, mVideoViewChannelIds.get(mSelectedVideoViewIndex));
                    fragment.setTargetFragment(this, REQUEST_SELECT_CHANNEL);
                    fragment.show(getActivity().getSupportFragmentManager(), ChannelSelectDialogFragment.getFragmentTag());
                } else {
                    CommonUtils.showSelectChannelToast(getActivity());
                }
                handled = true;

                break;
            case R.id.action_reset_order:
                // Works only when a custom sequence is stored. After falling back to the list
                // order, the page is rebuilt at whatever channel now sits in the current page's
                // first slot, and the device is saved without the custom order.
                if (!TextUtils.isEmpty(mDevice.getChannelSequence())) {
                    mDevice.setChannelSequence(null);
                    mChannelSequence = getChannelSequence();
                    mTargetChannelId = mChannelSequence.get(mVideoCount * mPageIndex);
                    mProgress.setPlaybackFromMiddle(false);
                    showDivisionVideoView();
                    new UpdateDeviceAsyncTask().execute(getActivity());
                }
                handled = true;
                break;
            case R.id.action_force4_3:
                // Flips the force-4:3 preference and recomputes the padding and layout. handled
                // stays false here, so the item also goes to super.
                boolean isForce4_3 = PreferenceUtils.getIsForce4_3(getActivity());
                PreferenceUtils.setIsForce4_3(getActivity(), !isForce4_3);
                mHandler.post(mUpdatePagerSizeRunnable);
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_SELECT_PAGE:
                    // The target becomes the first channel of the chosen page; for page 2 at 4 per
                    // page, that is sequence index 8.
                    int page = data.getIntExtra("page", mPageIndex);
                    if (page != mPageIndex) {
                        mTargetChannelId = mChannelSequence.get(mVideoCount * page);
                        showPage(page);
                    }

                    break;
                case REQUEST_SELECT_CHANNEL:
                    // Swaps the two channels' positions in the sequence. With [1,2,3,4], the
                    // selected cell showing 2 and channel 4 chosen, the result is [1,4,3,2],
                    // stored as "1,4,3,2".
                    int reorderByChannelId = data.getIntExtra("channel_id", -1);
                    LogUtils.d(TAG, "Reorder by: ", reorderByChannelId);

                    if (reorderByChannelId >= 0) {
                        int channelIdToReorder = mVideoViewChannelIds.get(mSelectedVideoViewIndex);
                        int sequenceIndexToReorder = mChannelSequence.indexOf(channelIdToReorder);
                        int reorderBySequenceIndex = mChannelSequence.indexOf(reorderByChannelId);

                        mChannelSequence.set(sequenceIndexToReorder, reorderByChannelId);
                        mChannelSequence.set(reorderBySequenceIndex, channelIdToReorder);
                        mDevice.setChannelSequence(TextUtils.join(",", mChannelSequence));

                        LogUtils.d(TAG, "Updated sequence: ", mDevice.getChannelSequence());

                        mTargetChannelId = reorderByChannelId;
                        mProgress.setPlaybackFromMiddle(false);
                        showDivisionVideoView();
                        new UpdateDeviceAsyncTask().execute(getActivity());
                    }

                    break;
                case GoToHDDListActivity:
                    // The list activities change the flags in the database, so the flags are read
                    // back by the device's MAC into the device used by the poll.
                    Device temp = new Helper(context).getDevice(mDevice.getMac());
                    if (temp != null) {
                        mDevice.setmDetectHDDs(temp.getmDetectHDDs());
                    }
                    break;
                case GoToAlarmListActivity:
                    Device temp2 = new Helper(context).getDevice(mDevice.getMac());
                    if (temp2 != null) {
                        mDevice.setmDetectAlarms(temp2.getmDetectAlarms());
                        mDevice.setmDetectMotions(temp2.getmDetectMotions());
                    }
                    break;
            }
        }
    }

    /**
     * The bottom panel is set up first because initBottomPanel creates mController and the text
     * views that the other parts use.
     */
    private void findViews(View view) {
        mBottomPanel = view.findViewById(R.id.bottom_panel);
        mDim_bg_bottom = mBottomPanel.findViewById(R.id.dim_bg_bottom);
        initBottomPanel();

        mTV_title = (TextView) view.findViewById(R.id.tv_name);
        mTV_title.setText(mDevice.getName());
        view.findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).clickLive();
            }
        });

        // The same mClipChangeListener is given to both this progress controller and the bottom
        // panel's PlaybackController.
        mProgress = (PlaybackProgressController) view.findViewById(R.id.playback_progress_controller);
        mPager = (NonSwipeableViewPager) view.findViewById(R.id.viewpager);
        mPager.setSizeChangeListener(mSizeChangeListener);
        mPager.setAdapter(mAdapter);
        // Position mPageIndex + 1 is used because pager positions 0 and mTotalPage + 1 are
        // placeholders.
        mPager.setCurrentItem(mPageIndex + 1);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int viewPagerState;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Paging is locked for two seconds after each selection, then set again from the
                // channel and cell counts.
                mPager.setPagingEnabled(false);
                mHandlerForViewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updatePagingEnabled();
                    }
                }, 2000L);
                mLastClickTime = SystemClock.elapsedRealtime();
                isBoundary = false;

                // the first and last pages are placeholders used to wrap around
                if (position == 0) {
                    isBoundary = true;
                    // The leading placeholder jumps to the last real page, mTotalPage.
                    mPager.setCurrentItem(mTotalPage);
                } else if (position == mTotalPage + 1) {
                    // The trailing placeholder jumps to page 1 only while the pager is settling
                    // from a swipe.
                    if (viewPagerState == ViewPager.SCROLL_STATE_SETTLING) {
                        isBoundary = true;
                        mPager.setCurrentItem(1);
                    }
                } else {
                    // The target becomes the first channel of the selected page; position 3 at 4
                    // per page gives sequence index 8.
                    mTargetChannelId = mChannelSequence.get(mVideoCount * (position - 1));
                    showDivisionVideoView();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                viewPagerState = state;
            }
        });
        mProgress.setClipChangeListener(mClipChangeListener);

        mDivisionContainer = (RelativeLayout) view.findViewById(R.id.division_container);
        mDim_bg_top = view.findViewById(R.id.dim_bg_top);
        mDim_bg_top.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFloatingPanelAndDim();
            }
        });

        mGreenLightVloss = (ImageView) view.findViewById(R.id.greenLightVloss);
        mTvHDDInfo = view.findViewById(R.id.tvHDDInfo);
        mTvHDDInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, HDDListActivity.class);
                intent.putExtra("device", mDevice);
                startActivityForResult(intent, GoToHDDListActivity);
            }
        });
        mTvAlarmInfo = view.findViewById(R.id.tvAlarmInfo);
        mTvAlarmInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AlarmListActivity.class);
                intent.putExtra("device", mDevice);
                startActivityForResult(intent, GoToAlarmListActivity);
            }
        });
        mTopBar = view.findViewById(R.id.topBar);
        mThree_lights = view.findViewById(R.id.three_lights);

        view.findViewById(R.id.button_snap_shot).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionManager.ensurePermissionGranted(PlaybackFragment.this, "android.permission.WRITE_EXTERNAL_STORAGE", 1)) {
                    clickSnapshot();
                }
            }
        });
    }

    /**
     * Debounced: each size change cancels the pending relayout and posts it again 750 ms later, so
     * only the last size of a burst is used.
     */
    private NonSwipeableViewPager.SizeChangeListener mSizeChangeListener = new NonSwipeableViewPager.SizeChangeListener() {
        @Override
        public void onSizeChanged(int w, int h) {
            mHandler.removeCallbacks(mUpdatePagerSizeRunnable);

            mVideoContainerWidth = w;
            mVideoContainerHeight = h;

            mHandler.postDelayed(mUpdatePagerSizeRunnable, 750);
        }
    };

    private void dismissFloatingPanelAndDim(){
        mDim_bg_top.setVisibility(View.GONE);
        mDim_bg_bottom.setVisibility(View.GONE);
        mFloating_panel_for_divisions.setVisibility(View.GONE);
    }

    /**
     * A single tap in landscape toggles fullscreen after 360 ms, so a double tap arriving in that
     * time can cancel it.
     */
    private OnOneTapListener mOnOneTapListener = new OnOneTapListener() {

        @Override
        public void onOneTap(View view) {
            if (!mDoubleTapped && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                mHandler.removeCallbacks(mChangFullScreenModeRunnable);
                mHandler.postDelayed(mChangFullScreenModeRunnable, 360);
            }
        }
    };

    /**
     * A double tap on a grid cell switches to one cell for that channel and remembers the grid
     * size. A double tap on a single cell goes back to the remembered size. The view's tag is its
     * channel id, which showDivisionVideoView sets only on views that got a data source.
     */
    private OnDoubleTapListener mOnVideoDoubleTapListener = new OnDoubleTapListener() {

        @Override
        public void onDoubleTap(View view) {
            mHandler.removeCallbacks(mChangFullScreenModeRunnable);
            mDoubleTapped = true;

            int channelId = (int) view.getTag();
            boolean trigger = false;

            // With one cell and nothing remembered, for example after choosing division 1, the
            // double tap does nothing.
            if (mVideoCount > 1) {
                mVideoCountOnDoubleTap = mVideoCount;
                updateVideoCount(1);
                mTargetChannelId = channelId;
                trigger = true;
            } else if (mVideoCountOnDoubleTap != 0) {
                updateVideoCount(mVideoCountOnDoubleTap);
                mVideoCountOnDoubleTap = 0;
                mTargetChannelId = channelId;
                trigger = true;
            }

            if (trigger) {
                // The adapter returns POSITION_NONE, so this recreates every page for the new page
                // count.
                mAdapter.notifyDataSetChanged();
                mPager.setPagingEnabled(true);
                mProgress.markCurrentPlaybackProgress();
                // The page is the one holding the tapped channel under the new cell count.
                showPage(getPageIndex(mTargetChannelId));
            }

            mDoubleTapped = false;
        }
    };

    /**
     * The cell's tag is its index within the page. A first tap selects the cell, outlines it and
     * moves audio to it. A tap on the already selected cell toggles fullscreen in landscape.
     * Indexes at or above mVideoCount are ignored.
     */
    private OnClickListener mOnVideoViewCellClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int index = (int) v.getTag();
            if (index < mVideoCount) {
                if (mSelectedVideoViewIndex != index) {
                    mSelectedVideoViewIndex = index;

                    for (int i = 0, size = mVideoViews.size(); i < size; i++) {
                        mVideoViews.get(i).setRectangle(i == mSelectedVideoViewIndex);
                    }

                    if (mAudioOn && mAudioPlayer != null) {
                        mAudioPlayer.setID(getSelectedVideoId());
                    }
                } else {
                    if (!mDoubleTapped && mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        mHandler.removeCallbacks(mChangFullScreenModeRunnable);
                        mHandler.postDelayed(mChangFullScreenModeRunnable, 360);
                    }
                }
            }
        }
    };

    /**
     * Toggles between showing the bottom panel with the navigation bar and hiding both. When the
     * panel is hidden, the progress controller is pinned to the parent bottom; when it shows, that
     * rule is removed. The division picker is closed either way.
     */
    private Runnable mChangFullScreenModeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mDoubleTapped && mOrientation == Configuration.ORIENTATION_LANDSCAPE && mBottomPanel != null) {
                if (mBottomPanel.getVisibility() == View.GONE) {
                    showNavigationBar();
                    mBottomPanel.setVisibility(View.VISIBLE);
                    mDivisionContainer.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mProgress.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                    mProgress.setLayoutParams(lp);

                } else {
                    hideNavigationBar();
                    mBottomPanel.setVisibility(View.GONE);
                    mDivisionContainer.setVisibility(View.GONE);

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mProgress.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                    mProgress.setLayoutParams(lp);
                }
            }
        }
    };

    /**
     * The clock is the native play progress plus mMiddleStartProgress, as a fraction of three
     * minutes added to the window start. A fraction of 0.5 shows 90000 ms after the start. It
     * posts itself again every second.
     */
    private Runnable mUpdateDateTimeRunnable = new Runnable() {

        @Override
        public void run() {
            float playingProgress = NativeCalls.getPlaybackPlayProgress();
            playingProgress += mProgress.mMiddleStartProgress;
            mDateTimeTextView.setText(CommonUtils.formatDisplayDateTime(mStartDateTimeMillis + (int) (1000f * 60 * 3 * playingProgress)));
            mHandler.postDelayed(mUpdateDateTimeRunnable, 1000L);
        }
    };

    /**
     * Called from findViews and again after each configuration change, on a newly inflated panel,
     * so every listener and text view reference is set again here.
     */
    private void initBottomPanel() {
        mDim_bg_bottom = mBottomPanel.findViewById(R.id.dim_bg_bottom);
        mDim_bg_bottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissFloatingPanelAndDim();
            }
        });
        // in portrait, size the bottom panel to the space left below a 4:3 video
        if(mOrientation != Configuration.ORIENTATION_LANDSCAPE) {

            // In portrait, the panel height is half of the screen height left below a 4:3 video,
            // plus the 60 dp offset. At 1080 by 1920 with density 3, that is (1920 - 810) / 2 +
            // 180 = 735 px.
            int widthPixels = Resources.getSystem().getDisplayMetrics().widthPixels;
            int heightPixels = Resources.getSystem().getDisplayMetrics().heightPixels;

            float scaledHeight = (widthPixels / 4.0f * 3.0f);
            float verticalOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    mVerticalOffset_dp,
                    getResources().getDisplayMetrics()
            );

            int YPos = (int) (((heightPixels - scaledHeight) / 2.0f) + (verticalOffsetPx));
            mBottomPanel.getLayoutParams().height = YPos;

            int videoInfoDimension = (int) getResources().getDimension(R.dimen.video_info);
        }

        mTimeContainer = (RelativeLayout) mBottomPanel.findViewById(R.id.playback_time_container);
        mSpeedTextView = (TextView) mBottomPanel.findViewById(R.id.speed_text);
        mDateTimeTextView = (TextView) mBottomPanel.findViewById(R.id.time_textView);
        mStatusTextView = (TextView) mBottomPanel.findViewById(R.id.status_textView);
        mStartTextView = (TextView) mBottomPanel.findViewById(R.id.stat_time_text);
        mEndTextView = (TextView) mBottomPanel.findViewById(R.id.end_time_text);
        mCloseControl = (ImageButton) mBottomPanel.findViewById(R.id.close_control_btn);
        mOpenControl = (ImageButton) mBottomPanel.findViewById(R.id.open_control_btn);
        // Closing slides the controls down by their own height and the time row by both heights;
        // opening runs the same moves in reverse.
        mCloseControl.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // ObjectAnimator needs Honeycomb; older versions hide or show the containers
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator.ofFloat(mControlContainer, "translationY", 0, mControlContainer.getHeight()).start();
                    ObjectAnimator.ofFloat(mTimeContainer, "translationY", 0, mTimeContainer.getHeight() + mControlContainer.getHeight()).start();
                } else {
                    mControlContainer.setVisibility(View.GONE);
                    mTimeContainer.setVisibility(View.GONE);
                }

            }
        });

        mOpenControl.setOnClickListener(new OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ObjectAnimator.ofFloat(mControlContainer, "translationY", mControlContainer.getHeight(), 0).start();
                    ObjectAnimator.ofFloat(mTimeContainer, "translationY", mTimeContainer.getHeight() + mControlContainer.getHeight(), 0).start();
                } else {
                    mControlContainer.setVisibility(View.VISIBLE);
                    mTimeContainer.setVisibility(View.VISIBLE);
                }

            }
        });
        mControlContainer = (RelativeLayout) mBottomPanel.findViewById(R.id.control_container);

        mController = (PlaybackController) mBottomPanel.findViewById(R.id.playback_controller);
        mController.setOnSpeedChangeListener(this);
        mController.setClipChangeListener(mClipChangeListener);

        // 通道
        View channelButton = mBottomPanel.findViewById(R.id.channel_button);
        channelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog gets the sequence and the cell count to list the pages; the result
                // returns as REQUEST_SELECT_PAGE.
                PageSelectDialogFragment fragment = PageSelectDialogFragment.newInstance(mChannelSequence, mVideoCount);
                fragment.setTargetFragment(PlaybackFragment.this, REQUEST_SELECT_PAGE);
                fragment.show(getActivity().getSupportFragmentManager(), PageSelectDialogFragment.getFragmentTag());
            }
        });

        // 分割
        View divisionButton = mBottomPanel.findViewById(R.id.division_button);
        divisionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDivisionContainer.getVisibility() == View.GONE) {
                    mDivisionContainer.setVisibility(View.VISIBLE);
                } else {
                    mDivisionContainer.setVisibility(View.GONE);
                }

            }
        });

        // 声音
        mAudioButton = (ImageView) mBottomPanel.findViewById(R.id.audio_button);
        mAudioButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!mAudioOn) {
                    // Audio opens for the selected cell's global index; with no selection a toast
                    // asks for a channel.
                    if (mSelectedVideoViewIndex >= 0) {
                        openAudio(getSelectedVideoId());
                    } else {
                        CommonUtils.showSelectChannelToast(getActivity());
                    }
                } else {
                    closeAudio();
                }
            }
        });

        // Audio state survives a panel rebuild, so the icon is restored here.
        if (mAudioOn) {
            mAudioButton.setImageDrawable(mIconAudioOn);
        }

        // 截照
        View snapshotButton = mBottomPanel.findViewById(R.id.snapshot_button);
        snapshotButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).canSeePlaybackWrapper();
            }
        });

        // setup if user tapped on the division button
        mFloating_panel_for_divisions = mBottomPanel.findViewById(R.id.floating_panel_for_divisions);
        mBottomPanel.findViewById(R.id.division_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFloating_panel_for_divisions.setVisibility(mFloating_panel_for_divisions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                mDim_bg_top.setVisibility(View.VISIBLE);
                mDim_bg_bottom.setVisibility(View.VISIBLE);

            }
        });

        // All four division buttons share one listener that switches on the view id.
        View division1Button = mBottomPanel.findViewById(R.id.division_1);
        division1Button.setOnClickListener(mOnDivisionNumberClickListener);

        View division4Button = mBottomPanel.findViewById(R.id.division_4);
        division4Button.setOnClickListener(mOnDivisionNumberClickListener);

        mDivision9Button = mBottomPanel.findViewById(R.id.division_9);
        mDivision9Button.setOnClickListener(mOnDivisionNumberClickListener);

        mDivision16Button = mBottomPanel.findViewById(R.id.division_16);
        mDivision16Button.setOnClickListener(mOnDivisionNumberClickListener);

        // Dims and disables the 9 and 16 buttons when there are too few channels to fill them.
        updateDivisionButtonVisibility();


    }

    private OnClickListener mOnDivisionNumberClickListener = new OnClickListener()  {
        @Override
        public void onClick(View v) {
            // An unknown id falls through with 1.
            int videoCount = 1;

            switch (v.getId()) {
                case R.id.division_1:
                    videoCount = 1;
                    // Choosing one cell by button clears the remembered grid, so a later double
                    // tap will not restore it.
                    mVideoCountOnDoubleTap = 0;
                    break;

                case R.id.division_4:
                    videoCount = 4;
                    break;
                case R.id.division_9:
                    videoCount = 9;
                    break;
                case R.id.division_16:
                    videoCount = 16;
                    break;
                default:
                    break;
            }

            if (mVideoCount != videoCount) {
                // The current page's first channel becomes the target before the count changes, so
                // the new page still holds it. Page 1 at 4 per page is index 4; at 9 per page
                // updateVideoCount puts it on page 0.
                mTargetChannelId = mChannelSequence.get(mVideoCount * mPageIndex);
                updateVideoCount(videoCount);
                mAdapter.notifyDataSetChanged();
                mProgress.markCurrentPlaybackProgress();
                showPage(mPageIndex);
                mDivisionContainer.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Answers the storage permission asked for by the snapshot button; when it is granted, the
        // snapshot is taken.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            clickSnapshot();
        }
    }

    private void clickSnapshot() {
        // A snapshot needs a selected cell in range. The bitmap is drawn with the device's
        // primary-stream flag, and the result comes back through mSnapshotCallback.
        if (mSelectedVideoViewIndex >= 0 && mSelectedVideoViewIndex < mVideoViews.size()) {
            mVideoViews.get(mSelectedVideoViewIndex).drawBitmap(mDevice.isPrimaryStream(), mSnapshotCallback);
        } else {
            CommonUtils.showSelectChannelToast(getActivity());
        }
    }

    /**
     * Saves the device, with its channel sequence, off the UI thread. The context comes in as the
     * first parameter.
     */
    private class UpdateDeviceAsyncTask extends AsyncTask<Context, Object, Object> {

        @Override
        protected Object doInBackground(Context... params) {
            new Helper(params[0]).updateDevice(mDevice);
            return null;
        }
    }

    /**
     * The adapter has pages + 2 positions. Positions 1 to mTotalPage show the containers at index
     * position - 1, and the two ends are blank placeholders used to wrap around. POSITION_NONE
     * makes notifyDataSetChanged rebuild every page.
     */
    private class VideoAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // the first and last pages are empty placeholders used to wrap around
            if (position != 0 && position != mTotalPage + 1) {
                view.addView(mVideoContainers.get(position - 1));
                return mVideoContainers.get(position - 1);
            } else {
                return new View(context);
            }
        }

        @Override
        public int getCount() {
            // getTotalPage is recomputed here rather than read from mTotalPage.
            return getTotalPage() + 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    private void dismissProgressDialogAfter(int milliSeconds) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, milliSeconds);
    }

    /**
     * Parses the device's comma-separated id string, or falls back to the channel list order when
     * no string is stored. Integer.parseInt throws on any entry that is not a number.
     */
    private ArrayList<Integer> getChannelSequence() {
        boolean useDefault = true;
        ArrayList<Integer> sequence = null;

        String sequenceString = mDevice.getChannelSequence();
        if (!TextUtils.isEmpty(sequenceString)) {
            String[] ids = sequenceString.split(",");
            if (ids.length > 0) {
                sequence = new ArrayList<Integer>(ids.length);
                for (String id : ids) {
                    sequence.add(Integer.parseInt(id));
                }
                useDefault = false;
            }
        }

        if (useDefault) {
            int size = mChannels.size();

            sequence = new ArrayList<Integer>(size);
            for (int i = 0; i < size; i++) {
                sequence.add(mChannels.get(i).getId());
            }
        }

        return sequence;
    }

    /**
     * Ceiling division: 10 channels at 4 per page gives 2 with 2 left over, so 3 pages. A count of
     * zero would throw ArithmeticException.
     */
    private int getTotalPage() {
        int count = mChannelSequence.size();
        int remaining = count % mVideoCount;
        int totalPage = count / mVideoCount;
        if (remaining > 0) {
            totalPage++;
        }
        return totalPage;
    }

    /**
     * Keeps the first visible channel on screen. Page 3 with one cell starts at index 3; with four
     * cells that index is on page 3 / 4 = 0. The count is also saved as the default.
     */
    private void updateVideoCount(int count) {
        int currentFirstVideoChannelSequenceIndex = mPageIndex * mVideoCount;
        mPageIndex = currentFirstVideoChannelSequenceIndex / count;

        mVideoCount = count;

        mTotalPage = getTotalPage();

        Context context = getActivity();
        if (context != null) {
            PreferenceUtils.setVideoCount(context, mVideoCount);
        }
    }

    /**
     * When the pager is already on the page, onPageSelected will not fire, so the page is rebuilt
     * directly.
     */
    private void showPage(int pageIndex) {
        updatePagingEnabled();
        int current = mPager.getCurrentItem();
        if (current == pageIndex + 1) {
            showDivisionVideoView();
        } else {
            mPager.setCurrentItem(pageIndex + 1);
        }
    }

    private void updatePagingEnabled() {
        // When all channels fit on one page, swiping is turned off.
        if (mChannelSequence.size() <= mVideoCount) {
            mPager.setPagingEnabled(false);
        } else {
            mPager.setPagingEnabled(true);
        }
    }

    private void showDivisionVideoView() {
        showDivisionVideoView(false);
    }

    /**
     * Rebuilds the current page. The controls stay disabled until every connection result arrives,
     * the progress dialog is dismissed after 4 s, and the old views and native playback are
     * released first. When applySelectedIndex is true, a valid restored selection is kept.
     */
    private void showDivisionVideoView(boolean applySelectedIndex) {
        setPlaybackControllsEnable(false);
        dismissProgressDialogAfter(4000);
        release();

        LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        LinearLayout.LayoutParams paramsColumn = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams paramsVideo = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The grid side length; 4 cells give 2, 9 give 3.
        int sideNum = (int) Math.sqrt(mVideoCount);

        MainActivity context = (MainActivity) getActivity();

        // A non-zero target decides the page. If the pager is on another page, setCurrentItem
        // triggers onPageSelected, which calls back here for that page, so this call stops before
        // building anything.
        if (mTargetChannelId != 0) {
            mPageIndex = getPageIndex(mTargetChannelId);
            if (mPageIndex + 1 != mPager.getCurrentItem()) {
                mPager.setCurrentItem(mPageIndex + 1);
                return;
            }
        } else {
            if (mChannelSequence.size() > 0) {
                mTargetChannelId = mChannelSequence.get(0);
            }
        }

        // Without decode sizes yet, each cell uses the default frame fitted to a cell. The
        // container is padded so that sideNum cells of that size sit centred.
        Rect bounds = getVideoViewBounds(null);

        int videoWidth = bounds.width() * sideNum;
        int videoHeight = bounds.height() * sideNum;
        LinearLayout videoContainer = mVideoContainers.get(mPageIndex);

        if (mVideoContainerWidth == 0 || mVideoContainerHeight == 0) {
            mVideoContainerWidth = videoContainer.getWidth();
            mVideoContainerHeight = videoContainer.getHeight();
        }

        int paddingHorizontal = (mVideoContainerWidth - videoWidth) / 2;
        int paddingVertical = (mVideoContainerHeight - videoHeight) / 2;

        setVideoContainerPadding(videoContainer, paddingHorizontal, paddingVertical);

        // Builds sideNum rows of sideNum weighted cells. Each cell is tagged with its row-major
        // index i * sideNum + j, which the cell click listener reads.
        for (int i = 0; i < sideNum; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(paramsRow);

            for (int j = 0; j < sideNum; j++) {
                LinearLayout column = new LinearLayout(context);
                column.setLayoutParams(paramsColumn);
                column.setTag(i * sideNum + j);
                column.setOnClickListener(mOnVideoViewCellClickListener);
                row.addView(column);
                mVideoViewCells.add(column);
            }

            videoContainer.addView(row);
        }

        String user = mDevice.getUser();
        String password = mDevice.getPassword(context);
        int videoIndexStart = mPageIndex * mVideoCount;
        // one connection result comes back for each view given a data source below
        mCountdownToEnablePlaybackControls = 0;

        // The last page may hold fewer channels than cells; the extra cells stay empty.
        for (int i = 0; i < mVideoCount; i++) {
            int channelIndex = mPageIndex * mVideoCount + i;
            LogUtils.d(TAG, "channelIndex: ", channelIndex);
            if (channelIndex < mChannelSequence.size()) {
                int channelId = mChannelSequence.get(channelIndex);
                LogUtils.d(TAG, "channelId: ", channelId);
                PlaybackVideoView videoView = new PlaybackVideoView(context, null, bounds);
                videoView.setLayoutParams(paramsVideo);
                mVideoViewCells.get(i).addView(videoView);
                // listed before its connection starts, whose result is checked against this list
                mVideoViewChannelIds.add(channelId);

                // Only channels in the map get a data source, the double-tap listener and a tag.
                // Only they count toward the expected connection results.
                if (mChannelId2Channel.indexOfKey(channelId) >= 0) {
                    String dataSource = getVideoUri(channelId);
                    String cameraTitle = null;
                    List<String> titles = context.getmCameraTitles();
                    if (titles != null) {
                        // Titles are looked up at channelId - 1, so channel 1 maps to the first
                        // title.
                        cameraTitle = titles.get(channelId - 1);
                    }
                    // A port is passed only when the device's HTTP and RTSP ports are equal;
                    // otherwise 0 is passed.
                    int port = mDevice.getPort() == mDevice.getRtspPort() ? mDevice.getPort() : 0;

                    // The connection id is the global index videoIndexStart + i, and the cell id
                    // is i within the page; the result listener gets both back.
                    videoView.setDataSource(dataSource, user, password, channelId, videoIndexStart + i, i, true, mConnectionResultListener, port, cameraTitle);
                    ++mCountdownToEnablePlaybackControls;
                    videoView.setOnDoubleTapListener(mOnVideoDoubleTapListener);
                    videoView.setTag(channelId);
                }

                videoView.setOnScaleListener(mOnScaleListener);
                videoView.setOnOneTapListener(mOnOneTapListener);

                mVideoViews.add(videoView);
                mDecodeBoundsAdjustedList.add(false);
            }
        }

        // With one cell, zoom is on and the cell is selected by default. With a grid, zoom is off
        // and a kept selection is outlined again; otherwise the selection is cleared.
        if (mVideoCount == 1) {
            Widget.setZoomable(true);
            if (applySelectedIndex && mSelectedVideoViewIndex >= 0 && mSelectedVideoViewIndex < mVideoCount) {

            } else {
                mSelectedVideoViewIndex = 0;
            }
        } else {
            Widget.setZoomable(false);
            if (applySelectedIndex && mSelectedVideoViewIndex >= 0 && mSelectedVideoViewIndex < mVideoCount) {
                mVideoViews.get(mSelectedVideoViewIndex).setRectangle(true);
            } else {
                mSelectedVideoViewIndex = -1;
            }
        }

        // Native playback starts on its own thread once every view has its data source.
        startPlayback();

        // Audio follows the selected cell's global index after a rebuild.
        if (mSelectedVideoViewIndex >= 0 && mSelectedVideoViewIndex < mVideoCount && mAudioOn) {
            mAudioPlayer.setID(getSelectedVideoId());
        }
    }

    /**
     * Builds the RTSP address for a channel. The second stream URI is used when the device prefers
     * the secondary stream or the grid has several cells, provided a second URI exists; otherwise
     * the first is used.
     */
    private String getVideoUri(int channelId) {
        Channel channel = mChannelId2Channel.get(channelId);
        ArrayList<String> streamUris = channel.getStreamUris();
        String stream = streamUris.get(0);
        if ((mDevice.isSecondaryStream() || mVideoCount > 1) && streamUris.size() > 1) {
            stream = streamUris.get(1);
        }

        // replace "live" in the stream path with the requested time range
        if (mProgress.isPlaybackFromMiddle()) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(mStartDateTimeMillis));
            cal.add(Calendar.SECOND, (int) (PlaybackProgressController.playbackLength * mProgress.getProgressOfSeekBar()));
            stream = stream.replace("live", CommonUtils.formatSimpleDateTime(cal.getTimeInMillis()) + "-" + mEndDateTime);
        } else {
            stream = stream.replace("live", mStartDateTime + "-" + mEndDateTime);
        }

        // Prefers the IP stored from a DNS lookup and uses the configured IP when none is stored.
        String strUseIpIfExistInDatabase = mDevice.getmIp_after_dns_lookup();
        if (strUseIpIfExistInDatabase == null) {
            strUseIpIfExistInDatabase = mDevice.getIp();
        }

        String host;
        if (TUTK_p2p.getInstance().isInP2pMode()) {
            host = "127.0.0.1";
        } else {
            host = strUseIpIfExistInDatabase;
        }

        // In P2P mode, the loopback host is paired with the mapped RTSP port; otherwise the
        // device's RTSP port is used.
        String dataSource = "rtsp://" + host + ":" +
                (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedRtspPort() : mDevice.getRtspPort()) +
                "/" + stream;
        LogUtils.critical(TAG, "dataSource: ", dataSource);
        return dataSource;
    }

    /**
     * Runs for each view given a data source. The countdown is decremented on the UI thread for
     * every result, failures included. If the channel still belongs to the current page, a bounds
     * check is scheduled 2200 ms later. Authorization errors show the authorization dialog;
     * results other than OK and the channel-not-visible code show the connection failed dialog.
     */
    private ConnectionResultListener mConnectionResultListener = new ConnectionResultListener() {

        @Override
        public void onConnectionResult(View videoView, int channelId, int connectionId, int cellId, ConnectionResult result) {
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    --mCountdownToEnablePlaybackControls;
                    if (mCountdownToEnablePlaybackControls == 0) {
                        setPlaybackControllsEnable(true);
                    }
                }
            });

            if (result.resultCode == ConnectionResult.RESULT_CODE_OK) {
            }

            LogUtils.d(TAG, "setDataSource result: ", connectionId, " -> ", result.resultCode);

            if (mVideoViewChannelIds.contains(channelId)) {
                mHandler.postDelayed(new AttachVideoViewRunnable((PlaybackVideoView) videoView, cellId, result.decodeWidth, result.decodeHeight), 2200);

                switch (result.resultCode) {
                    case ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED:
                    case ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED_ALTERNATIVE:
                        showAuthorizationFailedDialog();
                        break;
                    case ConnectionResult.RESULT_CODE_OK:
                    case ConnectionResult.This_Account_Can_NOT_See_The_Channel:
                        break;
                    default:
                        showConnectionFailedDialog(channelId);
                        break;
                }
            }
        }
    };

    private OnScaleListener mOnScaleListener = new OnScaleListener() {

        @Override
        public void onScaleStateChange(boolean isScaling) {
            LogUtils.d("onScaleStateChange", isScaling);
            // Swiping is blocked while a view is being pinch-scaled, so the gesture does not turn
            // the page.
            mPager.setPagingEnabled(!isScaling);
        }
    };

    private SnapshotCallback mSnapshotCallback = new SnapshotCallback() {

        @Override
        public void onSnapshotFailed(String channel, String fileName) {
        }

        @Override
        public void onSnapshotComplete(String channel, final String fileName) {
            // The toast is shown on the Handler's thread, and only while an activity is attached.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Context context = getActivity();
                    if (context != null) {
                        Toast.makeText(context, context.getString(R.string.toast_snapshot_complete, fileName), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    /**
     * Runs after a size change or the 4:3 toggle. It recomputes the centring padding from the
     * stored container size, then fits each live view to its decoded frame.
     */
    private Runnable mUpdatePagerSizeRunnable = new Runnable() {

        @Override
        public void run() {
            Rect bounds = getVideoViewBounds(null);
            int sideNum = (int) Math.sqrt(mVideoCount);
            int videoWidth = bounds.width() * sideNum;
            int videoHeight = bounds.height() * sideNum;

            LinearLayout videoContainer = mVideoContainers.get(mPageIndex);
            int paddingHorizontal = (mVideoContainerWidth - videoWidth) / 2;
            int paddingVertical = (mVideoContainerHeight - videoHeight) / 2;
            setVideoContainerPadding(videoContainer, paddingHorizontal, paddingVertical);

            updateVideoViewLayoutByDecodeBounds();
        }
    };

    /**
     * For every view not yet adjusted whose decode size is known, applies its bounds and sets its
     * flag. It posts itself again every 2 s until every view is adjusted; release() removes it.
     */
    private Runnable mUpdateVideoViewLayoutByDecodeBoundsRunnable = new Runnable() {

        @Override
        public void run() {
            if (mVideoViews != null && !mVideoViews.isEmpty()) {
                int adjustedCount = 0;

                // The scan stops early when the fragment is detached.
                for (int i = 0, size = mVideoViews.size(); i < size && !isDetached(); i++) {
                    if (!mDecodeBoundsAdjustedList.get(i)) {
                        PlaybackVideoView videoView = mVideoViews.get(i);
                        if (videoView != null && !videoView.isReleased()) {
                            Rect bounds = getVideoViewDecodeBounds(videoView);
                            if (bounds != null) {
                                updateVideoViewLayout(videoView, bounds);
                                mDecodeBoundsAdjustedList.set(i, true);
                                ++adjustedCount;
                            }
                        }
                    } else {
                        ++adjustedCount;
                    }
                }

                if (adjustedCount < mVideoViews.size()) {
                    mHandler.postDelayed(this, 2000);
                }
            }

        }
    };

    /**
     * Finds the bounds of one video inside one grid cell. The cell is taken as 16:9, sized by
     * width in portrait or by height in landscape; if sideNum cells would overflow the screen in
     * that direction, the other direction sets the size. The video's own aspect is then fitted
     * inside the cell and centred. Example: 1080 px portrait width with sideNum 2 gives a 540x303
     * cell, and a 640x480 frame gives (68, 0, 472, 303).
     */
    private Rect getVideoViewBounds(Rect bounds) {
        if (bounds == null) {
            // With no frame given, a 16:9 default is used: 1920x1080 for the primary stream and
            // 640x360 otherwise.
            if (mDevice.isPrimaryStream()) {
                bounds = new Rect(0, 0, 1920, 1080);
            } else {
                bounds = new Rect(0, 0, 640, 360);
            }
        }

        float defaultAspect = 16f / 9;
        int sideNum = (int) Math.sqrt(mVideoCount);

        if (mVideoContainerWidth == 0 || mVideoContainerHeight == 0) {
            mVideoContainerWidth = mVideoContainers.get(mPageIndex).getWidth();
            mVideoContainerHeight = mVideoContainers.get(mPageIndex).getHeight();
        }

        Activity activity = getActivity();

        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            boolean useWidthAsLimit; // 是否使用宽度作为根据
            Point size = new Point();

            // getRealSize, from Jelly Bean MR1, includes the system bars. Below Honeycomb MR2 the
            // size stays 0 by 0, so the overflow checks below are skipped and orientation decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(size);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(size);
                }

                if (size.x < size.y) // 竖屏的情况
                {
                    useWidthAsLimit = true;
                } else {
                    useWidthAsLimit = false;
                }
            } else {
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    useWidthAsLimit = true;
                } else {
                    useWidthAsLimit = false;
                }
            }

            int cellWidth;
            int cellHeight;

            if (useWidthAsLimit) {
                cellWidth = mVideoContainerWidth / sideNum;
                cellHeight = (int) (cellWidth / defaultAspect);

                // If the stacked cell heights exceed the screen height, the cell is sized from the
                // height instead.
                if (size.y != 0 && cellHeight * sideNum > size.y) {
                    cellHeight = mVideoContainerHeight / sideNum;
                    cellWidth = (int) (cellHeight * defaultAspect);
                }
            } else {
                cellHeight = mVideoContainerHeight / sideNum;
                cellWidth = (int) (cellHeight * defaultAspect);

                if (size.x != 0 && cellWidth * sideNum > size.x) {
                    cellWidth = mVideoContainerWidth / sideNum;
                    cellHeight = (int) (cellWidth / defaultAspect);
                }
            }

            // A zero cell size, for example before layout, leaves the bounds unchanged.
            if (cellWidth != 0 && cellHeight != 0) {
                int left = 0;
                int top = 0;
                int videoWidth = cellWidth;
                int videoHeight = cellHeight;
                float videoAspect = (float) bounds.width() / bounds.height();

                // Frames narrower than 16:9 fill the cell height with side bars; wider frames fill
                // the width with bars above and below. Each result is clamped to the cell.
                if (videoAspect < defaultAspect) {
                    videoWidth = (int) (cellHeight * videoAspect);
                    if (videoWidth > cellWidth) {
                        videoWidth = cellWidth;
                        videoHeight = (int) (videoWidth / videoAspect);
                    }
                } else {
                    videoHeight = (int) (cellWidth / videoAspect);
                    if (videoHeight > cellHeight) {
                        videoHeight = cellHeight;
                        videoWidth = (int) (videoHeight * videoAspect);
                    }
                }

                if (videoWidth < cellWidth) {
                    left = (cellWidth - videoWidth) / 2;
                }

                if (videoHeight < cellHeight) {
                    top = (cellHeight - videoHeight) / 2;
                }

                bounds.set(left, top, left + videoWidth, top + videoHeight);
            }

            // In portrait with force 4:3 on, the bottom becomes three quarters of the right edge.
            // The right edge includes the left offset, so a right of 472 gives a bottom of 354.
            if (PreferenceUtils.getIsForce4_3(activity) && mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                bounds.bottom = (int) (bounds.right / 4f * 3);
            }
        }

        return bounds;
    }

    /**
     * Applies decode-based bounds to each live view that has a known decode size. Views still
     * without one keep their current layout.
     */
    private void updateVideoViewLayoutByDecodeBounds() {
        if (mVideoViews != null && !mVideoViews.isEmpty()) {
            for (PlaybackVideoView videoView : mVideoViews) {
                if (isDetached()) {
                    break;
                }
                if (videoView != null && !videoView.isReleased()) {
                    Rect bounds = getVideoViewDecodeBounds(videoView);
                    if (bounds != null) {
                        updateVideoViewLayout(videoView, bounds);
                    }
                }
            }
        }
    }

    /**
     * Asks the native layer for the decoded size of the view's stream. It returns null while
     * either dimension is not positive.
     */
    private Rect getVideoViewDecodeBounds(PlaybackVideoView videoView) {
        Rect bounds = null;

        int decodeWidth = NativeCalls.getPbDecodeWidth(videoView.mID);
        int decodeHeight = NativeCalls.getPbDecodeHeight(videoView.mID);

        LogUtils.e(TAG, "PB decode bounds ", videoView.mID, ": ", decodeWidth, ", ", decodeHeight);

        if (decodeWidth > 0 && decodeHeight > 0) {
            bounds = getVideoViewBounds(new Rect(0, 0, decodeWidth, decodeHeight));
        }

        return bounds;
    }

    private void updateVideoViewLayout(PlaybackVideoView videoView, Rect bounds) {
        videoView.setVideoLocation(bounds);
    }

    /**
     * One container per sequence entry, created in onCreate and cleared in onDestroy.
     */
    private List<LinearLayout> mVideoContainers;

    /**
     * Cancels the decode-bounds retry, stops native playback, then frees each view and empties the
     * containers. Clearing the channel id list makes late connection results for these views skip
     * their relayout and dialogs.
     */
    public void release() {
        mHandler.removeCallbacks(mUpdateVideoViewLayoutByDecodeBoundsRunnable);
        NativeCalls.playbackStop();

        for (PlaybackVideoView videoView : mVideoViews) {
            videoView.deAlloc();
        }

        System.gc();

        for (LinearLayout layout : mVideoContainers) {
            layout.removeAllViews();
        }

        mVideoViews.clear();
        mVideoViewChannelIds.clear();
        mVideoViewCells.clear();
        mDecodeBoundsAdjustedList.clear();
    }

    /**
     * Sets a new window and target channel and rebuilds from the window start, keeping a valid
     * selection. The start string must parse with CommonUtils.parseSimpleDateTime.
     */
    public void changeDateTime(int channelId, String startDateTime, String endDateTime) {

        mTargetChannelId = channelId;
        mStartDateTime = startDateTime;
        mStartDateTimeMillis = CommonUtils.parseSimpleDateTime(mStartDateTime).getTimeInMillis();
        mEndDateTime = endDateTime;

        LogUtils.d(TAG, "mStartDateTime: ", mStartDateTime);
        LogUtils.d(TAG, "mEndDateTime: ", mEndDateTime);
        LogUtils.d(TAG, "mTargetChannelId: ", mTargetChannelId);

        mProgress.setPlaybackFromMiddle(false);
        showDivisionVideoView(true);
    }

    private void setPlaybackControllsEnable(boolean enable) {
        mProgress.setProgressSeekBarEnable(enable);
        mController.setMySelfEnabled(enable);
    }

    /**
     * Previous and next move the window by three minutes, ignoring requests within a second of the
     * last one. A 10:00 to 10:03 window becomes 09:57 to 10:00 or 10:03 to 10:06. The target is
     * the page's first live channel, or 0 when the page is empty, which falls back to the first in
     * the sequence.
     */
    private ClipChangeListener mClipChangeListener = new ClipChangeListener() {

        @Override
        public void onPrevious() {
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                mLastClickTime = SystemClock.elapsedRealtime();
                dismissProgressDialogAfter(4000);

                Calendar start = CommonUtils.parseSimpleDateTime(mStartDateTime);
                start.add(Calendar.MINUTE, -3);

                int target = 0;
                if (!mVideoViewChannelIds.isEmpty()) {
                    target = mVideoViewChannelIds.get(0);
                }
                changeDateTime(target, CommonUtils.formatSimpleDateTime(start), mStartDateTime);
            }
        }

        @Override
        public void onNext() {
            if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000) {
                mLastClickTime = SystemClock.elapsedRealtime();
                dismissProgressDialogAfter(4000);

                Calendar end = CommonUtils.parseSimpleDateTime(mEndDateTime);
                end.add(Calendar.MINUTE, 3);

                int target = 0;
                if (!mVideoViewChannelIds.isEmpty()) {
                    target = mVideoViewChannelIds.get(0);
                }
                changeDateTime(target, mEndDateTime, CommonUtils.formatSimpleDateTime(end));
            }
        }
    };

    /**
     * Starts a three-minute window at millis on the current page's first channel.
     */
    public void changeDateTime(long millis) {
        mStartDateTimeMillis = millis;

        long endTimeMillis = mStartDateTimeMillis + 1000L * 60 * 3;
        mStartDateTime = CommonUtils.formatSimpleDateTime(mStartDateTimeMillis);
        mEndDateTime = CommonUtils.formatSimpleDateTime(endTimeMillis);

        mTargetChannelId = mChannelSequence.get(mVideoCount * mPageIndex);
        mProgress.setPlaybackFromMiddle(false);
        showDivisionVideoView();
    }

    @Override
    public void updateProgressTime(String start, String end) {
        // Text from PlaybackProgressController for the ends of the seek bar.
        mStartTextView.setText(start);
        mEndTextView.setText(end);
    }

    @Override
    public void seekBarNotInMemory() {
        // Rebuilds the page when the progress controller calls back, so getVideoUri builds the
        // stream addresses again from the current seek state.
        showDivisionVideoView();
    }

    @Override
    public void onSpeedChange(String speedText) {
        mSpeedTextView.setText(speedText);
    }

    /**
     * Closing and opening change the icon and flag only when the player exists.
     */
    private void closeAudio() {
        if (mAudioPlayer != null) {
            mAudioPlayer.close();
            mAudioButton.setImageDrawable(mIconAudioOff);
            mAudioOn = false;
        }
    }

    private void openAudio(int id) {
        if (mAudioPlayer != null) {
            // The id is a global channel index as given by getSelectedVideoId.
            mAudioPlayer.open(id);
            mAudioButton.setImageDrawable(mIconAudioOn);
            mAudioOn = true;
        }
    }

    /**
     * Channel at sequence index 6 with 4 per page is on page 1.
     */
    private int getPageIndex(int channelId) {
        return mChannelSequence.indexOf(channelId) / mVideoCount;
    }

    /**
     * The native start takes an inclusive index range for the current page, clamped to the last
     * channel. Page 2 at 4 per page with 10 channels gives 8 to 11, clamped to 8 to 9.
     */
    private void startPlayback() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                int videoIndexStart = mPageIndex * mVideoCount;
                int videoIndexEnd = videoIndexStart + mVideoCount - 1;
                int lastVideoIndex = mChannels.size() - 1;
                if (videoIndexEnd > lastVideoIndex) {
                    videoIndexEnd = lastVideoIndex;
                }

                NativeCalls.playbackStart(videoIndexStart, videoIndexEnd);
            }
        }).start();
    }

    private void updateDivisionButtonVisibility() {
        int channelCount = mChannels.size();

        // 16 cells are offered only with more than 9 channels, and 9 cells only with more than 4.
        if (channelCount <= 9) {
            mDivision16Button.setClickable(false);
            mDivision16Button.setAlpha(0.3f);
        } else {
            mDivision16Button.setClickable(true);
            mDivision16Button.setAlpha(1.0f);
        }

        if (channelCount <= 4) {
            mDivision9Button.setClickable(false);
            mDivision9Button.setAlpha(0.3f);
        } else {
            mDivision9Button.setClickable(true);
            mDivision9Button.setAlpha(1.0f);
        }
    }

    /**
     * The activity keeps this fragment across rotation. The pending layout runnables are
     * cancelled, the bottom panel is inflated again for the new orientation and inserted back at
     * child index 3 of the root. Landscape hides the panel, top bar and lights for fullscreen;
     * portrait shows them and the navigation bar.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mHandler.removeCallbacks(mUpdateVideoViewLayoutByDecodeBoundsRunnable);
        mHandler.removeCallbacks(mUpdatePagerSizeRunnable);
        mRoot.removeView(mBottomPanel);
        mBottomPanel = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_playback_bottom_panel, mRoot, false);
        mOrientation = getResources().getConfiguration().orientation;
        initBottomPanel();
        mRoot.addView(mBottomPanel, 3);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateFullscreenStatus(true);

            mBottomPanel.setVisibility(View.GONE);
            mTopBar.setVisibility(View.GONE);
            mThree_lights.setVisibility(View.GONE);
        } else {
            showNavigationBar();
            updateFullscreenStatus(false);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mProgress.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

            mBottomPanel.setVisibility(View.VISIBLE);
            mTopBar.setVisibility(View.VISIBLE);
            mThree_lights.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Global index of the selected cell: page 1, 4 per page, cell 2 gives 6.
     */
    private int getSelectedVideoId() {
        return mPageIndex * mVideoCount + mSelectedVideoViewIndex;
    }

    /**
     * Landscape pads evenly. Portrait moves the grid up by the 60 dp offset, taking it from the
     * top padding and adding it to the bottom: a vertical padding of 200 with a 180 px offset
     * gives 20 on top and 380 below.
     */
    private void setVideoContainerPadding(View videoContainer, int horizontal, int vertical) {
        final float verticalOffsetPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mVerticalOffset_dp, getResources().getDisplayMetrics());

        if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            videoContainer.setPadding(horizontal, vertical, horizontal, vertical);
        } else {
            videoContainer.setPadding(horizontal, (int) (vertical - verticalOffsetPx), horizontal, (int) (vertical + verticalOffsetPx));
        }
    }

    public int getCurrentFirstChannelId() {
        return mChannelSequence.get(mVideoCount * mPageIndex);
    }

    /**
     * Asks the device for one month's recording map with Basic authentication, adding to
     * MainActivity's set the time in milliseconds of each event marked as a recording. The set is
     * filled from OkHttp's callback thread, and the activity must be attached when this is called.
     * Failures and malformed JSON add nothing.
     */
    private void queryHasDataDate(int year, int month) throws UnsupportedEncodingException {
        MainActivity activity = (MainActivity) getActivity();
        final Set set = activity.mHasPlaybackDataDateSet;
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
        String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp()) +
                ':' + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort()) +
                "/txt_rec_map.cgi?year=" + year + "&month=" + month;

        String user = mDevice.getUser();
        String password = mDevice.getPassword(context);

        String authHeader = user + ":" + password;
        // Basic authentication is the Base64 of "user:password" in UTF-8, without line wrapping.
        String authorizationHeaderValue = "Basic " + Base64.encodeToString(authHeader.getBytes("UTF-8"), Base64.NO_WRAP);
        Request okRequest;
        okRequest = new Request.Builder()
                .url(url)
                .addHeader("AUTHORIZATION", authorizationHeaderValue)
                .build();
        client.newCall(okRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    JSONArray jsonArray = jsonObject.getJSONArray("event");
                    for(int i=0; i<jsonArray.length(); i++){
                        JSONObject object = jsonArray.getJSONObject(i);
                        // "R" entries mark recordings; "U" is the time in seconds
                        if (object.get("F").equals("R")) {
                            set.add(object.getInt("U") * 1000L);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }



    /**
     * Runs 2200 ms after a connection result. It fits the reported decode size into the cell and
     * applies the result only when the cell had no bounds yet, or when the height/width ratio
     * moved by more than DIFF_RATIO from the last applied one.
     */
    private class AttachVideoViewRunnable implements Runnable {

        private PlaybackVideoView videoView;
        private int cellId;
        private int decodeWidth;
        private int decodeHeight;

        public AttachVideoViewRunnable(PlaybackVideoView videoView, int cellId, int decodeWidth, int decodeHeight) {
            this.videoView = videoView;
            this.cellId = cellId;
            this.decodeWidth = decodeWidth;
            this.decodeHeight = decodeHeight;
        }

        @Override
        public void run() {
            // A released view or an unknown decode size is skipped.
            if (!videoView.isReleased() && decodeWidth > 0 && decodeHeight > 0) {
                Rect newRect = getVideoViewBounds(new Rect(0, 0, decodeWidth, decodeHeight));
                Rect oldRect = mRectBounds.get(cellId);

                // A zero width on either side skips the ratio test and forces a relayout, so there
                // is no division by zero.
                boolean hasZeroWidth = newRect.width() == 0 || oldRect.width() == 0;
                boolean hasAspectRatioChanged = false;

                if (!hasZeroWidth) {
                    float diff = (float) newRect.height() / newRect.width() - (float) oldRect.height() / oldRect.width();
                    if (Math.abs(diff) > DIFF_RATIO) {
                        hasAspectRatioChanged = true;
                    }
                }

                if (hasZeroWidth || hasAspectRatioChanged) {
                    updateVideoViewLayout(videoView, newRect);
                    mRectBounds.set(cellId, newRect);
                }
            }
        }
    }
}
