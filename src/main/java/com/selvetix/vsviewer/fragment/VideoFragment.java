/*
 * Shows live RTSP video from one device's channels in a paged grid of 1, 4, 9 or 16 cells, with
 * controls around it for audio, two-way microphone, snapshots, PTZ, alarm outputs, stream quality
 * and push registration. The channel order comes from the device's stored sequence or else its
 * channel list, and each page shows the next mVideoCount entries of that order.
 * showDivisionVideoView releases the current VideoViews and builds new ones whenever the page, the
 * division or the device changes. Connection results and decoded frame sizes come back through
 * listeners and handler runnables, which resize each view to the frame's aspect ratio. While the
 * fragment is resumed, a timer polls the device's HTTP parameter endpoint every three seconds to
 * colour the video-loss, alarm and disk indicators. Network callbacks return to the main thread
 * through runOnUiThread or mHandler before they touch any view.
 */
package com.selvetix.vsviewer.fragment;

import selvetix.android.jni.NativeCalls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.vsviewer.Channel;
import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.AlarmListActivity;
import com.selvetix.vsviewer.activity.HDDListActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.activity.SettingActivityInner;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.AudioPlayer;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.GcmUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.MicrophonePlayer;
import com.selvetix.vsviewer.util.PermissionManager;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.selvetix.vsviewer.view.NonSwipeableViewPager;
import com.selvetix.vsviewer.view.PtzControl;
import com.selvetix.vsviewer.view.VideoView;
import com.selvetix.vsviewer.view.Widget;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uoi.android.dvr.R;

/**
 * Expects its arguments from one of the newInstance factories: onCreate reads "device" and
 * "channel_list" without checking them, while the optional "channel_id" picks the starting page
 * and the push flag forces a single-channel view.
 */
public class VideoFragment extends BaseFragment {
	/**
	 * Vertical offset in dp that initBottomPanel and setVideoContainerPadding use in portrait; it
	 * is converted to pixels with the display density, so 60 dp becomes 180 px at density 3.
	 */
	final int mVerticalOffset_dp = 60;
	private static final String TAG = VideoFragment.class.getSimpleName();
	private static final String AUDIO_ON = "audio";
	private static final String MICROPHONE_ON = "microphone";
	private static final String SELECTED_INDEX = "selected";
	/**
	 * Request codes for the page and channel picker dialogs; onActivityResult tells the results
	 * apart by these codes together with GoToHDDListActivity and GoToAlarmListActivity.
	 */
	private static final int REQUEST_SELECT_PAGE = 1;
	private static final int REQUEST_SELECT_CHANNEL = 2;
	/**
	 * Threshold on the change of the height/width ratio above which AttachVideoViewRunnable lays a
	 * cell out again; going from 16:9 (0.5625) to 4:3 (0.75) differs by 0.1875 and triggers it,
	 * while small rounding differences do not.
	 */
	private static final float DIFF_RATIO = 0.0875f;
	/**
	 * Request IDs passed to CommonDialogFragment for the push-not-supported and
	 * push-registration-failed dialogs.
	 */
	private static final int DIALOG_REQUEST_ID_PUSH_DISABLED = 1;
	private static final int GoToHDDListActivity = 9;
	private static final int GoToAlarmListActivity = 10;
	private static final int DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED = 2;
	private static final int DIALOG_REQUEST_CONFIRM_DELETE = 3;

	private NonSwipeableViewPager mPager;
	private VideoAdapter mAdapter;

	/**
	 * Zero-based index of the real page on screen; the pager position is this value plus one
	 * because position 0 is a placeholder page.
	 */
	private int mPageIndex;
	/**
	 * Number of real pages, which is the channel count divided by mVideoCount and rounded up;
	 * getTotalPage recomputes it whenever the division or the channel list changes.
	 */
	private int mTotalPage;

	private ViewGroup mRoot;

	private View mBottomPanel;
	private TextView mDateTimeTextView;
	private View mDim_bg_top;
	private View mDim_bg_bottom;
	private View mFloating_panel_for_alarmouts;
	private View mFloating_panel_for_control;
	private View mFloating_panel_for_others;
	private ImageView mAudioButton;
	private ImageView mTwoway_audio_button;
	private ImageView mDivision16Button;
	private ImageView mDivision9Button;

	private View mTopBar;
	private View mThree_lights;
	private ImageView mGreenLightVloss;
	private View mTvHDDInfo;
	private View mTvAlarmInfo;

	private TextView mTV_title;

	/**
	 * Polls device status while the fragment is resumed; onResume creates it and onPause and
	 * onDestroy cancel it, so at most one schedule runs at a time.
	 */
	private Timer mTimer;

	/**
	 * Pager size cached from the size listener, or read from the current container while still
	 * zero; getVideoViewBounds splits it among the grid cells.
	 */
	private int mVideoContainerWidth = 0;
	private int mVideoContainerHeight = 0;

	/**
	 * Builds the fragment for a device and its channels with no target channel, so onCreate keeps
	 * page 0 and the stored division.
	 */
	public static VideoFragment newInstance(Device device,
			ArrayList<Channel> channels) {
		// The fragment is created empty and everything it needs travels in the argument bundle,
		// which the framework keeps when it recreates the fragment.
		VideoFragment fragment = new VideoFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelable("device", device);
		bundle.putParcelableArrayList("channel_list", channels);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Same as the two-argument factory, plus a channel whose page should open first and a flag
	 * that forces the single-channel view when the fragment is opened from a push notification.
	 */
	public static VideoFragment newInstance(Device device,
			ArrayList<Channel> channels, int targetChannel, boolean isFromPush) {
		VideoFragment fragment = new VideoFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelable("device", device);
		bundle.putParcelableArrayList("channel_list", channels);
		// onCreate reads this with a default of 0 and only uses it when it is positive.
		bundle.putInt("channel_id", targetChannel);
		bundle.putBoolean("EXTRA_IS_FROM_PUSH_NOTIFICATION", isFromPush);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * The device being viewed; menu actions, the stream button, the push button and the reorder
	 * and reset actions change its fields before they persist it.
	 */
	private Device mDevice;
	/**
	 * Last known screen orientation; tap handling, padding and the bottom panel layout branch on
	 * it, and onConfigurationChanged refreshes it.
	 */
	private int mOrientation;
	/**
	 * Hosting activity, cast to MainActivity in onCreate, so this fragment must be hosted by
	 * MainActivity; network callbacks use it for runOnUiThread and toasts.
	 */
	private MainActivity context;
	/**
	 * The device's channel list
	 */
	private ArrayList<Channel> mChannels;
	/**
	 * Lookup from channel ID to Channel built by CommonUtils.parseChannelList;
	 * showDivisionVideoView only attaches a stream to a view whose ID is found here.
	 */
	private SparseArray<Channel> mChannelId2Channel;

	/**
	 * The adjusted channel sequence
	 */
	private ArrayList<Integer> mChannelSequence;
	// Last applied video bounds per cell
	private ArrayList<Rect> mRectBounds;
	/**
	 * Cells per page, a perfect square (1, 4, 9 or 16) so that its square root gives the side of
	 * the grid; it is saved through PreferenceUtils whenever it changes.
	 */
	private int mVideoCount;

	/**
	 * True only while the double-tap handler runs; the single-tap and fullscreen code check it so
	 * a double tap does not also toggle fullscreen.
	 */
	private boolean mDoubleTapped;
	/**
	 * Division to restore when a double tap zooms back out of a single channel; 0 means there is
	 * nothing to restore, so a double tap in single view then does nothing.
	 */
	private int mVideoCountOnDoubleTap;
	/**
	 * Created in onCreate on the main thread, so every runnable posted here runs on the main
	 * thread; onDestroy removes all pending callbacks.
	 */
	private Handler mHandler;
	/**
	 * Grid cells of the current page in row-major order; each cell's tag is its position in this
	 * list, which the cell click listener reads back.
	 */
	private ArrayList<LinearLayout> mVideoViewCells;
	/**
	 * Views of the current page, in the same order as mVideoViewChannelIds and
	 * mDecodeBoundsAdjustedList; release clears all three together.
	 */
	private ArrayList<VideoView> mVideoViews;
	/**
	 * Channel IDs of the created video views
	 */
	private List<Integer> mVideoViewChannelIds;
	/**
	 * Whether the decode bounds of the videoView is already adjusted.
	 */
	private ArrayList<Boolean> mDecodeBoundsAdjustedList;
	private AudioPlayer mAudioPlayer;
	private MicrophonePlayer mMicrophonePlayer;
	private boolean mAudioOn;
	private boolean mMicroPhoneOn;
	private Drawable mIconAudioOn;
	private Drawable mIconAudioOff;
	private Drawable mIconMicrophoneOn;
	private Drawable mIconMicrophoneOff;
	/**
	 * Index into mVideoViews of the selected cell, or -1 when none is selected; snapshot, audio,
	 * PTZ and reorder all act on this cell.
	 */
	private int mSelectedVideoViewIndex = -1;
	private PtzControl mPtzControl;
	/**
	 * One container per channel in the sequence, which is enough for every page because there are
	 * never more pages than channels; the adapter looks them up by pager position minus one.
	 */
	private ArrayList<LinearLayout> mVideoContainers;
	/**
	 * Applies a division button: it rebuilds the pages only when the count actually changes, and
	 * hides PTZ because PTZ is tied to one selected channel.
	 */
	private View.OnClickListener mOnDivisionNumberClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int videoCountNew = 1;

			switch (v.getId()) {
			case R.id.division_1:
				videoCountNew = 1;
				// Choosing the single view by hand drops any division remembered by a double tap,
				// so a later double tap does not zoom out.
				mVideoCountOnDoubleTap = 0;
				break;
			case R.id.division_4:
				videoCountNew = 4;
				break;
			case R.id.division_9:
				videoCountNew = 9;
				break;
			case R.id.division_16:
				videoCountNew = 16;
				break;
			}

			if (mVideoCount != videoCountNew) {
				if (CommonUtils.isViewVisible(mPtzControl)) {
					mPtzControl.setVisibility(View.GONE);
				}

				// updateVideoCount keeps the first channel of the page in view;
				// notifyDataSetChanged then recreates every page because the adapter answers
				// POSITION_NONE, and showPage rebuilds the views or moves the pager.
				updateVideoCount(videoCountNew);
				mAdapter.notifyDataSetChanged();
				showPage(mPageIndex);
			}
		}
	};
	/**
	 * Runs when the PTZ fade-out ends, so the control leaves the layout only after it has faded to
	 * transparent.
	 */
	private Runnable mPtzControlOutAnimationEndAction = new Runnable() {

		@Override
		public void run() {
			mPtzControl.setVisibility(View.GONE);
		}
	};
	/**
	 * Tells the user the snapshot file name on success; a failure shows nothing.
	 */
	private Widget.SnapshotCallback mSnapshotCallback = new Widget.SnapshotCallback() {

		@Override
		public void onSnapshotComplete(String fullPath, final String name) {
			// Posted through mHandler so that the toast is made on the main thread, whichever
			// thread drawBitmap reports from.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Context context = getActivity();

					// The fragment may be detached by the time the post runs, in which case no
					// toast is shown.
					if (context != null) {
						Toast.makeText(context,
								context.getString(R.string.toast_snapshot_complete, name),
								Toast.LENGTH_SHORT).show();
					}
				}
			});

		}

		@Override
		public void onSnapshotFailed(String fullPath, String name) {

		}

	};

	/**
	 * Creates a full-size vertical container with centred content; showDivisionVideoView later
	 * fills it with one horizontal row per grid line.
	 */
	private void addVideoContainer(Context context) {
		LinearLayout videoContainer = new LinearLayout(context);
		videoContainer.setOrientation(LinearLayout.VERTICAL);
		videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		videoContainer.setGravity(Gravity.CENTER);
		mVideoContainers.add(videoContainer);
	}

	/**
	 * Fits each view of the current page to its decoded frame size, marking a view as done once
	 * the native decoder reports a size, and posts itself again every 2 seconds until each view in
	 * the list has been adjusted.
	 */
	private Runnable mUpdateVideoViewLayoutByDecodeBoundsRunnable = new Runnable() {

		@Override
		public void run() {
			if (mVideoViews == null || mVideoViews.isEmpty()) {
				return;
			}

			int totalCount = mVideoViews.size();
			int receivedCount = 0;

			for (int i = 0; i < totalCount; i++) {
				// Stops early once the fragment is detached, since the layout work needs the
				// activity and the containers.
				if (isDetached()) {
					break;
				}

				if (!mDecodeBoundsAdjustedList.get(i)) {
					VideoView videoView = mVideoViews.get(i);

					if (videoView == null) {
						continue;
					}

					if (!videoView.isReleased()) {
						// Returns null until the decoder reports a positive width and height,
						// which leaves the view unmarked for the next retry.
						Rect bounds = getVideoViewDecodeBounds(videoView);

						if (bounds != null) {
							updateVideoViewLayout(videoView, bounds);
							mDecodeBoundsAdjustedList.set(i, true);
							receivedCount++;
						}
					}

				} else {
					receivedCount++;
				}
			}

			if (receivedCount < totalCount) {
				// Retry
				mHandler.postDelayed(this, 2000);
			}
		}
	};
	/**
	 * Handles a tap on a grid cell: the first tap on a cell selects it, and a second tap on the
	 * selected cell toggles fullscreen in landscape.
	 */
	private View.OnClickListener mOnVideoViewCellClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is row * maxCount + column as set in showDivisionVideoView; for example, the
			// bottom-left cell of a 3×3 grid has tag 6.
			int index = (Integer) v.getTag();

			if (index >= mVideoViews.size()) { // There are empty cells.
				return;
			}

			if (mSelectedVideoViewIndex != index) {
				mSelectedVideoViewIndex = index;
				int videoViewCount = mVideoViews.size();

				for (int i = 0; i < videoViewCount; i++) {
					// Only the selected view draws its outline; all the others are cleared.
					mVideoViews.get(i).setRectangle(i == mSelectedVideoViewIndex);
				}

				if (mAudioOn) {
					// Audio follows the selection, using the channel ID minus one as the audio ID,
					// the same mapping openAudio gets from the audio button.
					mAudioPlayer.setID(mVideoViewChannelIds.get(mSelectedVideoViewIndex) - 1);
				}

			} else {
				// Tapping the selected cell toggles fullscreen mode in landscape.
				if ((!mDoubleTapped) && (mOrientation == Configuration.ORIENTATION_LANDSCAPE)) {
					// The toggle is delayed 360 ms and any earlier pending toggle is removed, so
					// that a double tap arriving within that time can cancel it.
					mHandler.removeCallbacks(mChangFullScreenModeRunnable);
					mHandler.postDelayed(mChangFullScreenModeRunnable, 360);
				}
			}
		}
	};

	/**
	 * Toggles landscape fullscreen by hiding or showing the bottom panel together with the
	 * navigation bar.
	 */
	private Runnable mChangFullScreenModeRunnable = new Runnable() {

		@Override
		public void run() {
			// Checks again when it runs, because a double tap or a rotation during the 360 ms
			// delay must stop the toggle.
			if ((!mDoubleTapped) && (mOrientation == Configuration.ORIENTATION_LANDSCAPE)) {

				if (mBottomPanel.getVisibility() == View.VISIBLE) {
					mBottomPanel.setVisibility(View.GONE);
					hideNavigationBar();
				} else {
					mBottomPanel.setVisibility(View.VISIBLE);
					showNavigationBar();
				}
			}
		}
	};

	/**
	 * Shows the current date and time, then posts itself again one second later; onPause removes
	 * it, which stops the loop.
	 */
	private Runnable mUpdateDateTimeRunnable = new Runnable() {

		@Override
		public void run() {
			mDateTimeTextView.setText(CommonUtils.formatDisplayDateTimeByCurrentMillis());
			mHandler.postDelayed(mUpdateDateTimeRunnable, 1000);
		}
	};

	/**
	 * Toggles between a single channel and the previous division on double tap.
	 */
	private VideoView.OnDoubleTapListener mOnVideoDoubleTapListener = new VideoView.OnDoubleTapListener() {

		@Override
		public void onDoubleTap(View videoViewCell) {
			// A pending single tap must not toggle fullscreen mode.
			mHandler.removeCallbacks(mChangFullScreenModeRunnable);
			mDoubleTapped = true;
			// The double-tap listener is registered on the VideoView, whose tag is the channel ID
			// set in showDivisionVideoView, not a cell index.
			int channelId = (Integer) videoViewCell.getTag();
			boolean updateVideo = false;

			// Zoom in: with 4 cells per page, a channel at sequence index 5 becomes page 5 of the
			// single view, and the 4 is kept for the way back.
			if (mVideoCount > 1) {
				// Zoom-in: From mutli-channel to single channel
				mVideoCountOnDoubleTap = mVideoCount;
				updateVideoCount(1);
				mPageIndex = getPageIndex(channelId);
				updateVideo = true;

			} else if (mVideoCountOnDoubleTap != 0) {
				// Zoom-out: From single channel to multi-channel
				updateVideoCount(mVideoCountOnDoubleTap);
				// Zoom out: a single view at sequence index 5 with 4 restored gives page 5 / 4 =
				// 1, so the tapped channel stays visible.
				mPageIndex = getPageIndex(channelId);
				mVideoCountOnDoubleTap = 0;
				updateVideo = true;
			}

			if (updateVideo) {
				if (CommonUtils.isViewVisible(mPtzControl)) {
					mPtzControl.setVisibility(View.GONE);
				}

				mAdapter.notifyDataSetChanged();
				showPage(mPageIndex);
			}

			// Cleared at the end so later single taps can toggle fullscreen again.
			mDoubleTapped = false;
		}
	};

	private VideoView.OnOneTapListener mOnOneTapListener = new VideoView.OnOneTapListener() {
		@Override
		public void onOneTap(View videoViewCell) {
			// Same delayed fullscreen toggle as a second tap on the selected cell, this time for
			// taps the VideoView handles itself.
			if ((!mDoubleTapped) && (mOrientation == Configuration.ORIENTATION_LANDSCAPE)) {

				mHandler.removeCallbacks(mChangFullScreenModeRunnable);
				mHandler.postDelayed(mChangFullScreenModeRunnable, 360);
			}
		}
	};

	/**
	 * Receives each view's connection outcome, schedules a layout fit for its decoded size, and
	 * shows a dialog for authorization or other errors.
	 */
	private VideoView.ConnectionResultListener mConnectionResultListener = new VideoView.ConnectionResultListener() {

		@Override
		public void onConnectionResult(View v, int channelId, int index, int cellId,
				ConnectionResult result) {
			LogUtils.d(TAG, "setDataSource result: ", index, " -> ", result.resultCode);
			// release clears the channel IDs before new views are made, so results arriving for a
			// previous page's views are dropped here.
			if (!mVideoViewChannelIds.contains(channelId)) {
				return;
			}

			// Posted for every result, including failures; the runnable does nothing when the
			// decoded size is not positive or the view has been released.
			mHandler.post(new VideoFragment.AttachVideoViewRunnable((VideoView) v, cellId,
					result.decodeWidth, result.decodeHeight));

			switch (result.resultCode) {
			// Both an OK result and a channel hidden from this account leave the view as it is
			// without any dialog.
			case ConnectionResult.This_Account_Can_NOT_See_The_Channel:
			case ConnectionResult.RESULT_CODE_OK:
				break;
			case ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED_ALTERNATIVE:
			case ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED:
				showAuthorizationFailedDialog();
				break;
			default:
				showConnectionFailedDialog(channelId);
				break;
			}
		}
	};

	/**
	 * Turns pager swiping off while the user pinches a video so the gesture is not taken as a page
	 * swipe.
	 */
	private VideoView.OnScaleListener mOnScaleListener = new VideoView.OnScaleListener() {

		@Override
		public void onScaleStateChange(boolean isScaling) {
			LogUtils.d("onScaleStateChange", isScaling);
			mPager.setPagingEnabled(!isScaling);
		}
	};

	/**
	 * Records the pager's new size and debounces the relayout: each resize pushes the 750 ms delay
	 * back, so a burst of resizes gives one relayout.
	 */
	private NonSwipeableViewPager.SizeChangeListener mSizeChangeListener = new NonSwipeableViewPager.SizeChangeListener() {

		@Override
		public void onSizeChanged(int w, int h) {
			mHandler.removeCallbacks(mUpdatePagerSizeRunnable);

			mVideoContainerWidth = w;
			mVideoContainerHeight = h;

			// Delays resizing the video within the view container in case there
			// are continuous resize events.
			mHandler.postDelayed(mUpdatePagerSizeRunnable, 750);
		}
	};

	/**
	 * Centres the current page's grid inside the resized pager with padding, then fits every view
	 * to its decoded frame.
	 */
	private Runnable mUpdatePagerSizeRunnable = new Runnable() {

		@Override
		public void run() {
			Rect maxBounds = getVideoViewBounds(null);
			// Grid side length, e.g. 3 for a 9-cell page.
			int maxCount = (int) Math.sqrt(mVideoCount);
			int maxVideoWidth = maxBounds.width() * maxCount;
			int maxVideoHeight = maxBounds.height() * maxCount;

			LinearLayout videoContainer = mVideoContainers.get(mPageIndex);
			// Padding that centres the grid; with a 1280×720 pager and four 640×360 cells the grid
			// fills it exactly, so both paddings are 0.
			int padleft = (mVideoContainerWidth - maxVideoWidth) / 2;
			int padtop = (mVideoContainerHeight - maxVideoHeight) / 2;

			setVideoContainerPadding(videoContainer, padleft, padtop);

			updateVideoViewLayoutByDecodeBounds();
		}
	};
	private ImageView mAlarm1_button;
	private ImageView mAlarm2_button;
	private ImageView mAlarm3_button;
	private ImageView mAlarm4_button;

	/**
	 * Reads the arguments and preferences, sets up per-channel state, players and icons, restores
	 * audio and selection, and starts the queries for days that have recorded data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = (MainActivity) getActivity();

		Bundle args = getArguments();
		mDevice = args.getParcelable("device");
		// Records this device's MAC as the last one connected to, through PreferenceUtils.
		PreferenceUtils.setPreviousConnectedMacAddress(context, mDevice.getMac());
		mChannels = args.getParcelableArrayList("channel_list");

		// One bounds entry per channel.
		mRectBounds = new ArrayList<Rect>();
		for (int i = 0; i < mChannels.size(); i++) {
			mRectBounds.add(new Rect());
		}

		// Order matters here: getTotalPage needs both the channel sequence and the final
		// mVideoCount, so it runs after getChannelSequence and ensureVideoCount.
		mChannelId2Channel = CommonUtils.parseChannelList(mChannels);
		mChannelSequence = getChannelSequence();
		mVideoCount = PreferenceUtils.getVideoCount(context);
		// A fragment opened from a push notification always starts in the single view, regardless
		// of the stored division.
		if (args.getBoolean("EXTRA_IS_FROM_PUSH_NOTIFICATION")) {
			mVideoCount = 1;
		}
		// Lowers a stored division that is larger than the channel count before pages are counted.
		ensureVideoCount();
		mTotalPage = getTotalPage();

		int channelId = args.getInt("channel_id", 0);
		// Opens on the page holding the requested channel; 0, the default when no channel is
		// given, keeps page 0.
		if (channelId > 0) {
			mPageIndex = getPageIndex(channelId);
		}

		Resources resources = getResources();
		mOrientation = resources.getConfiguration().orientation;

		mHandler = new Handler();
		mVideoViewCells = new ArrayList<LinearLayout>();
		mVideoViews = new ArrayList<VideoView>();
		// Wrapped as a synchronized list so each call on it locks the list; the connection
		// listener checks membership in it while the views are being rebuilt.
		mVideoViewChannelIds = Collections.synchronizedList(new ArrayList<Integer>());
		mDecodeBoundsAdjustedList = new ArrayList<Boolean>();
		mAudioPlayer = new AudioPlayer(context);
		mMicrophonePlayer = new MicrophonePlayer(context);

		mIconAudioOn = ContextCompat.getDrawable(context, R.drawable.audio_on);
		mIconAudioOff = ContextCompat.getDrawable(context, R.drawable.audio_off);

		mIconMicrophoneOn = ContextCompat.getDrawable(context, R.drawable.ic_microphone_on);
		mIconMicrophoneOff = ContextCompat.getDrawable(context, R.drawable.ic_microphone_off);

		// Create cached view containers
		int size = mChannelSequence.size();
		// One container per channel in the sequence; since pages never outnumber channels, every
		// page index has a container.
		mVideoContainers = new ArrayList<LinearLayout>(size);
		for (int i = 0; i < size; i++) {
			addVideoContainer(context);
		}

		mAdapter = new VideoAdapter();

		if (savedInstanceState != null) {
			// Recover the audio state and the selected video view from last instance
			mAudioOn = savedInstanceState.getBoolean(AUDIO_ON);
			mSelectedVideoViewIndex = savedInstanceState.getInt(SELECTED_INDEX);
			LogUtils.d(TAG, "mAudioOn: ", mAudioOn);
			LogUtils.d(TAG, "mSelectedVideoViewIndex: ", mSelectedVideoViewIndex);
		}

		Configuration newConfig = getResources().getConfiguration();
		// Starts in fullscreen when the fragment is created in landscape.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateFullscreenStatus(true);
		}

		Calendar cal = Calendar.getInstance();
		try {
			// Asks for the current month, the previous month and the next month: in January this
			// gives month 1, then December of the previous year, then February.
			queryHasDataDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
			cal.add(Calendar.MONTH, -1);
			queryHasDataDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
			cal.add(Calendar.MONTH, 2);
			queryHasDataDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout and wires the views; the first grid is built one second later so the
		// containers have been laid out and report real sizes.
		View view = inflater.inflate(R.layout.fragment_video, container, false);

		findViews(view);

		mRoot = (ViewGroup) view;

		NativeCalls.initVariable(0);
		// Make sure all the views are initialized and laid out by delaying this
		// process.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// true keeps the selection restored from the saved state instead of resetting it.
				showDivisionVideoView(true);
			}
		}, 1000);

		return view;
	}

	/**
	 * Sets pager swiping for the current division, starts the clock, and restarts the status
	 * polling timer.
	 */
	@Override
	public void onResume() {
		super.onResume();
		updatePagingEnabled();

		mHandler.post(mUpdateDateTimeRunnable);

		// Any timer left from earlier is cancelled so that only one poll schedule runs.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mTimer = new Timer();

		// Fires right away and then every 3000 ms on the Timer's own thread; each run sends two
		// asynchronous GETs, one for the Info group and one for the Storage group.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(6000, TimeUnit.MILLISECONDS);
				// In P2P mode the device is reached through the loopback address and the port
				// mapped by TUTK_p2p; otherwise the device's IP and HTTP port are used.
				String url = "http://"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
						+ ":"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance()
								.GetMappedHttpPort() : mDevice.getPort()) + "/param.cgi?action=list&group=Info";

				Request okrequest = new Request.Builder().url(url).build();

				client.newCall(okrequest).enqueue(new Callback() {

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
						// The body is read on the OkHttp callback thread, and only the resulting
						// string is handed to the UI thread.
						final String strInfo = response.body().string();
						context.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Any mention of "vloss" in the Info response turns the video-loss
								// light red; otherwise it is green.
								if (strInfo.toLowerCase().contains("vloss")) {
									mGreenLightVloss.setImageResource(R.drawable.red_circle);
								} else {
									mGreenLightVloss.setImageResource(R.drawable.green_circle);
								}

								// Without the stored alarm and motion selections there is nothing
								// to check, so the alarm indicator is grey.
								if (mDevice.getmDetectAlarms() == null
										|| mDevice.getmDetectMotions() == null) {
									mTvAlarmInfo.setBackgroundResource(R.drawable.selector_grey);
									return;
								}

								boolean shouldShowRedLight = false;
								// If all options are zero, then we should not check any of these input.
								boolean selectedAlarm_isZero = true;
								// Scan the selected alarm inputs.
								String[] toggleStates = mDevice.getmDetectAlarms().split(",");
								for (int i = 0; i < toggleStates.length; i++) {
									if (toggleStates[i].equals("0")) {
										continue;
									}
									selectedAlarm_isZero = false;
									String pattern = "Info.Image.I" + i;
									if (!strInfo.contains(pattern)) {
										continue;
									}
									// Takes the text after the first occurrence of the pattern up
									// to the end of that line, which holds the input's status.
									String strStatus = strInfo.split(pattern)[1].split("\n")[0];
									if (strStatus.toLowerCase().contains("alarm")) {
										shouldShowRedLight = true;
										break;
									}
								}
								// Scan the selected motion inputs.
								toggleStates = mDevice.getmDetectMotions().split(",");
								for (int i = 0; i < toggleStates.length; i++) {
									if (toggleStates[i].equals("0")) {
										continue;
									}
									selectedAlarm_isZero = false;
									String pattern = "Info.Image.I" + i;
									if (!strInfo.contains(pattern)) {
										continue;
									}
									String strStatus = strInfo.split(pattern)[1].split("\n")[0];
									if (strStatus.toLowerCase().contains("motion")) {
										shouldShowRedLight = true;
										break;
									}
								}
								// Grey when nothing is selected, red when a selected input reports
								// an alarm or motion, and green otherwise.
								if (selectedAlarm_isZero) {
									mTvAlarmInfo.setBackgroundResource(R.drawable.selector_grey);
								} else if (shouldShowRedLight) {
									mTvAlarmInfo.setBackgroundResource(R.drawable.selector_red);
								} else {
									mTvAlarmInfo.setBackgroundResource(R.drawable.selector_green);
								}
							}
						});
					}
				});

				OkHttpClient client2 = new OkHttpClient();
				client2.setConnectTimeout(6000, TimeUnit.MILLISECONDS);
				String url2 = "http://"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
						+ ":"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance()
								.GetMappedHttpPort() : mDevice.getPort()) + "/param.cgi?action=list&group=Storage";

				Request okrequest2 = new Request.Builder().url(url2).build();

				client2.newCall(okrequest2).enqueue(new Callback() {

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
						// Storage response, read on the callback thread before it is handed to the
						// UI thread.
						final String strDisks = response.body().string();
						context.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mDevice.getmDetectHDDs() == null) {
									mTvHDDInfo.setBackgroundResource(R.drawable.selector_grey);
									return;
								}
								boolean shouldShowRedLight = false;
								// If all options are zero, then we should not check any of these input.
								boolean selectedHDD_isZero = true;
								// As with alarms, each non-"0" entry selects disk i, whose
								// "Storage.S<i>.Status=" line is tested with
								// CommonUtils.isStatusMeanFail; a disk missing from the response
								// is skipped.
								String[] toggleStates = mDevice.getmDetectHDDs().split(",");
								for (int i = 0; i < toggleStates.length; i++) {
									if (toggleStates[i].equals("0")) {
										continue;
									}
									selectedHDD_isZero = false;
									String patternStatus = "Storage.S" + i + ".Status=";
									if (!strDisks.contains(patternStatus)) {
										continue;
									}
									String strStatus = strDisks.split(patternStatus)[1].split("\n")[0];
									if (CommonUtils.isStatusMeanFail(strStatus)) {
										shouldShowRedLight = true;
										break;
									}
								}
								if (selectedHDD_isZero) {
									mTvHDDInfo.setBackgroundResource(R.drawable.selector_grey);
								} else if (shouldShowRedLight) {
									mTvHDDInfo.setBackgroundResource(R.drawable.selector_red);
								} else {
									mTvHDDInfo.setBackgroundResource(R.drawable.selector_green);
								}
							}
						});
					}
				});
			}

		}, 0, 3000);
	}

	/**
	 * Stops the clock and the status polling while the fragment is not in the foreground.
	 */
	@Override
	public void onPause() {
		mHandler.removeCallbacks(mUpdateDateTimeRunnable);
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(AUDIO_ON, mAudioOn);
		outState.putInt(SELECTED_INDEX, mSelectedVideoViewIndex);
		LogUtils.d(TAG, "onSaveInstanceState");
	}

	/**
	 * Releases the players before clearing the handler queue, then drops the containers, deletes
	 * the audio player and stops the microphone.
	 */
	@Override
	public void onDestroy() {
		release();
		mHandler.removeCallbacksAndMessages(null);
		mVideoContainers.clear();
		mAudioPlayer.delete();
		mMicrophonePlayer.stop(false);
		
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * Handles the menu: channel reorder, resetting the order, the alarm-out sheet, and the forced
	 * 4:3 portrait aspect ratio.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;

		switch (item.getItemId()) {
		case R.id.action_reorder:
			// Reordering swaps the selected cell's channel with one chosen in
			// ChannelSelectDialogFragment, so a valid selection is required first.
			if (mSelectedVideoViewIndex >= 0 && mSelectedVideoViewIndex < mVideoViews.size()) {
				ChannelSelectDialogFragment dialog = ChannelSelectDialogFragment.newInstance(
						mChannels, mVideoViewChannelIds.get(mSelectedVideoViewIndex));
				dialog.setTargetFragment(this, REQUEST_SELECT_CHANNEL);
				dialog.show(getActivity().getSupportFragmentManager(),
						ChannelSelectDialogFragment.getFragmentTag());

			} else {
				CommonUtils.showSelectChannelToast(getActivity());
			}

			returnValue = true;
			break;

		case R.id.action_reset_order:
			// Clearing the stored sequence makes getChannelSequence fall back to the channel list
			// order; the change is saved by UpdateDeviceAsyncTask.
			if (!TextUtils.isEmpty(mDevice.getChannelSequence())) {
				mDevice.setChannelSequence(null);
				mChannelSequence = getChannelSequence();
				showDivisionVideoView();
				new UpdateDeviceAsyncTask().execute(getActivity());
			}

			returnValue = true;
			break;

		case R.id.action_alarm_out:
			mFloating_panel_for_alarmouts.setVisibility(View.VISIBLE);
			showAlarmOutSheet();
			mDim_bg_top.setVisibility(View.VISIBLE);
			mDim_bg_bottom.setVisibility(View.VISIBLE);
			returnValue = true;
			break;

		case R.id.action_force4_3:
			boolean isForce4_3 = PreferenceUtils.getIsForce4_3(getActivity());
			// Flips the stored preference and reposts the resize runnable, which reruns
			// getVideoViewBounds with the new setting.
			PreferenceUtils.setIsForce4_3(getActivity(), !isForce4_3);
			mHandler.post(mUpdatePagerSizeRunnable);
			break;
		}

		if (!returnValue) {
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	/**
	 * Applies the results of the page picker, the channel picker and the HDD and alarm selection
	 * screens; cancelled results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case REQUEST_SELECT_PAGE:
			// The page picker returns a zero-based page; the current page is the default, which
			// leaves the view unchanged.
			int page = data.getIntExtra("page", mPageIndex);
			if (page != mPageIndex) {
				showPage(page);
			}
			break;

		case REQUEST_SELECT_CHANNEL:
			int reorderByChannelId = data.getIntExtra("channel_id", -1);
			LogUtils.d(TAG, "Reorder by: ", reorderByChannelId);

			// Swap example: with sequence [1,2,3,4], the selected cell showing channel 2 and
			// channel 4 chosen, the sequence becomes [1,4,3,2] and is stored as "1,4,3,2".
			if (reorderByChannelId >= 0) {
				int channelIdToReorder = mVideoViewChannelIds.get(mSelectedVideoViewIndex);
				int sequenceIndexToReorder = mChannelSequence.indexOf(channelIdToReorder);
				int reorderBySequenceIndex = mChannelSequence.indexOf(reorderByChannelId);

				// Swap the order.
				mChannelSequence.set(sequenceIndexToReorder, reorderByChannelId);
				mChannelSequence.set(reorderBySequenceIndex, channelIdToReorder);

				mDevice.setChannelSequence(TextUtils.join(",", mChannelSequence));
				LogUtils.d(TAG, "Updated sequence: ", mDevice.getChannelSequence());

				showDivisionVideoView();
				new UpdateDeviceAsyncTask().execute(getActivity());
			}
			break;
		case GoToHDDListActivity:
			// The HDD screen saves its choice to storage, so the selection is reloaded from Helper
			// by MAC for the next status poll.
			Device storedDevice = new Helper(context).getDevice(mDevice.getMac());
			if (storedDevice != null) {
				// Take over the stored HDD selection.
				mDevice.setmDetectHDDs(storedDevice.getmDetectHDDs());
			}
			break;
		case GoToAlarmListActivity:
			// Reloads the alarm and motion selections that AlarmListActivity saved, for the same
			// reason.
			Device storedDevice2 = new Helper(context).getDevice(mDevice.getMac());
			if (storedDevice2 != null) {
				// Take over the stored alarm and motion selection.
				mDevice.setmDetectAlarms(storedDevice2.getmDetectAlarms());
				mDevice.setmDetectMotions(storedDevice2.getmDetectMotions());
			}
			break;
		}
	}

	/**
	 * Binds the pager and the top-bar views and installs their listeners; mAdapter and mPageIndex
	 * must already be set by onCreate.
	 */
	private void findViews(View view) {
		mPager = (NonSwipeableViewPager) view.findViewById(R.id.viewpager);
		mPager.setSizeChangeListener(mSizeChangeListener);
		mPager.setAdapter(mAdapter);
		// Keeps one page on each side alive, and starts at mPageIndex + 1 because position 0 is
		// the leading placeholder.
		mPager.setOffscreenPageLimit(1);
		mPager.setCurrentItem(mPageIndex + 1);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int viewPagerState;

			@Override
			public void onPageSelected(int page) {
				// Placeholder pages make swiping wrap around: landing on position 0 jumps to the
				// last real page, and landing on mTotalPage + 1 jumps to the first.
				if (page == 0) {
					// Leading placeholder page: jump to the last real page.
					mPager.setCurrentItem(mTotalPage);
				} else if (page == mTotalPage + 1) {
					// Trailing placeholder page: jump to the first real page.
					if (viewPagerState == ViewPager.SCROLL_STATE_SETTLING)
						mPager.setCurrentItem(1);
				} else {
					// Real positions map back to zero-based page indexes, and the page's views are
					// built anew.
					mPageIndex = page - 1;
					showDivisionVideoView();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				viewPagerState = state;
			}
		});

		mBottomPanel = view.findViewById(R.id.bottom_panel);
		mDim_bg_bottom = mBottomPanel.findViewById(R.id.dim_bg_bottom);

		mPtzControl = (PtzControl) view.findViewById(R.id.ptz_control);

		// initBottomPanel reads mPtzControl's visibility and padding, so PTZ must be looked up
		// first.
		initBottomPanel();

		// Top bar
		mTV_title = (TextView) view.findViewById(R.id.tv_name);
		mTV_title.setText(mDevice.getName());

		View buttonBack = view.findViewById(R.id.button_back);
		buttonBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While PTZ is shown, back leaves PTZ instead of leaving the fragment.
				if (CommonUtils.isViewVisible(mPtzControl)) { // Leave PTZ
					clickPtzButton();
				} else {
					((MainActivity) getActivity()).showDeviceListFragment();
				}
			}
		});

		View snapshotButton = view.findViewById(R.id.button_snap_shot);
		snapshotButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 matches the snapshot branch in onRequestPermissionsResult, which
				// takes the snapshot once the permission is granted.
				if (PermissionManager.ensurePermissionGranted(VideoFragment.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
					clickSnapshot();
				}
			}
		});

		mDim_bg_top = view.findViewById(R.id.dim_bg_top);
		mDim_bg_top.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissFloatingPanelAndDim();
			}
		});

		mGreenLightVloss = (ImageView) view.findViewById(R.id.greenLightVloss);
		mTvHDDInfo = view.findViewById(R.id.tvHDDInfo);
		mTvHDDInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, HDDListActivity.class);
				intent.putExtra("device", mDevice);
				// Started for a result so onActivityResult can reload the HDD selection
				// afterwards.
				startActivityForResult(intent, GoToHDDListActivity);
			}
		});
		mTvAlarmInfo = view.findViewById(R.id.tvAlarmInfo);
		mTvAlarmInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, AlarmListActivity.class);
				intent.putExtra("device", mDevice);
				startActivityForResult(intent, GoToAlarmListActivity);
			}
		});
		mTopBar = view.findViewById(R.id.topBar);
		mThree_lights = view.findViewById(R.id.three_lights);
	}

	/**
	 * Hides both dim layers and all three floating panels together, whichever one was open.
	 */
	private void dismissFloatingPanelAndDim() {
		mDim_bg_top.setVisibility(View.GONE);
		mDim_bg_bottom.setVisibility(View.GONE);
		mFloating_panel_for_alarmouts.setVisibility(View.GONE);
		mFloating_panel_for_control.setVisibility(View.GONE);
		mFloating_panel_for_others.setVisibility(View.GONE);
	}

	/**
	 * Wires every control in the bottom panel; onConfigurationChanged calls it again on a newly
	 * inflated panel, so all listeners are set each time.
	 */
	private void initBottomPanel() {

		mDim_bg_bottom = mBottomPanel.findViewById(R.id.dim_bg_bottom);
		mDim_bg_bottom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissFloatingPanelAndDim();
			}
		});

		/** Change mBottomLayout height and PTZ padding size for the orientation **/
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the PTZ content is pushed below the top bar and the spacer under it
			// collapses to zero height.
			int height = (int) getResources().getDimension(R.dimen.top_bar_height);
			mPtzControl.getChildAt(0).setPadding(0, height, 0, 0);
			mPtzControl.findViewById(R.id.flaa).getLayoutParams().height = 0;
		} else {
			// Portrait sizes come from the screen: for 1080×1920 px at density 3, a 4:3 video is
			// 810 px tall, the panel gets (1920 − 810) / 2 + 180 = 735 px and PTZ is padded by 555
			// − 180 = 375 px.
			int width = Resources.getSystem().getDisplayMetrics().widthPixels;
			int height = Resources.getSystem().getDisplayMetrics().heightPixels;

			float vertical3Video_height = width / 4.0f * 3.0f;
			float defaultPanel_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					mVerticalOffset_dp, getResources().getDisplayMetrics());
			int videoWillShowing_height = (int) ((height - vertical3Video_height) / 2.0f + defaultPanel_height);
			mBottomPanel.getLayoutParams().height = videoWillShowing_height;
			int bottomHeight = (int) getResources().getDimension(R.dimen.video_info);
			int top_to_pad = (int) ((height - vertical3Video_height) / 2.0f - defaultPanel_height);
			mPtzControl.getChildAt(0).setPadding(0, top_to_pad, 0, 0); // PTZ
			mPtzControl.findViewById(R.id.flaa).getLayoutParams().height = videoWillShowing_height;
		}

		// The bottom panel and the PTZ control are not shown at the same time.
		mBottomPanel.setVisibility(mPtzControl.getVisibility() == View.VISIBLE ? View.GONE
				: View.VISIBLE);

		mDateTimeTextView = (TextView) mBottomPanel.findViewById(R.id.time);

		View channelButton = mBottomPanel.findViewById(R.id.channel_button);
		channelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissFloatingPanelAndDim();
				PageSelectDialogFragment dialog = PageSelectDialogFragment
						.newInstance(mChannelSequence);
				dialog.setTargetFragment(VideoFragment.this, REQUEST_SELECT_PAGE);
				dialog.show(getActivity().getSupportFragmentManager(),
						PageSelectDialogFragment.getFragmentTag());
			}
		});

		// PTZ opens only after MainActivity.canSeePlayback reports success through its callback.
		View controlButton = mBottomPanel.findViewById(R.id.control_button);
		controlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).canSeePlayback(mDevice, new MainActivity.IQueryUserLevel() {

					@Override
					public void onSuccess() {
						clickPtzButton();
					}
				});
			}
		});

		mAudioButton = (ImageView) mBottomPanel.findViewById(R.id.audio_button);
		mAudioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turning audio on needs a selected cell, since the audio ID comes from that
				// cell's channel.
				if (!mAudioOn) {
					if (mSelectedVideoViewIndex >= 0) {
						// The audio ID is the channel ID minus one.
						int audioID = mVideoViewChannelIds.get(mSelectedVideoViewIndex) - 1;
						openAudio(audioID);
					} else {
						CommonUtils.showSelectChannelToast(getActivity());
					}
				} else {
					closeAudio();
				}
			}
		});

		// Restores the "on" icon after recreation or re-inflation, because the layout's default
		// icon does not reflect mAudioOn.
		if (mAudioOn) {
			mAudioButton.setImageDrawable(mIconAudioOn);
		}

		/* Add twoway audio button */
		mTwoway_audio_button = (ImageView) mBottomPanel.findViewById(R.id.twoway_audio_button);
		mTwoway_audio_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the microphone may first request the RECORD_AUDIO permission.
				if (!mMicroPhoneOn) {
					openMicrophone();
				} else {
					closeMicrophone();
				}
			}
		});

		if (mMicroPhoneOn) {
			mTwoway_audio_button.setImageDrawable(mIconMicrophoneOn);
		}

		View timesearchButton = mBottomPanel.findViewById(R.id.button_time_search);
		timesearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).canSeePlaybackWrapper();
			}
		});

		/** Floating panels **/
		mFloating_panel_for_alarmouts = mBottomPanel.findViewById(R.id.floating_panel_for_alarmouts);
		mFloating_panel_for_control = mBottomPanel.findViewById(R.id.floating_panel_for_control);
		mFloating_panel_for_others = mBottomPanel.findViewById(R.id.floating_panel_for_others);

		View relayButton = mBottomPanel.findViewById(R.id.button_relay);
		relayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the alarm-out panel and reads the current output states from the device
				// whenever it opens; the dim layers are shown in both cases.
				mFloating_panel_for_alarmouts.setVisibility(mFloating_panel_for_alarmouts
						.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

				if (mFloating_panel_for_alarmouts.getVisibility() == View.VISIBLE) {
					showAlarmOutSheet();
				}
				mDim_bg_top.setVisibility(View.VISIBLE);
				mDim_bg_bottom.setVisibility(View.VISIBLE);
			}
		});

		View controlsButton = mBottomPanel.findViewById(R.id.button_controls);
		controlsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFloating_panel_for_control.setVisibility(mFloating_panel_for_control
						.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				mDim_bg_top.setVisibility(View.VISIBLE);
				mDim_bg_bottom.setVisibility(View.VISIBLE);
			}
		});

		View othersButton = mBottomPanel.findViewById(R.id.button_others);
		othersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFloating_panel_for_others.setVisibility(mFloating_panel_for_others.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE);
				mDim_bg_top.setVisibility(View.VISIBLE);
				mDim_bg_bottom.setVisibility(View.VISIBLE);
			}
		});

		// Shows one alarm button and its label per output reported by
		// MainActivity.getAlarmout_num, up to four.
		mAlarm1_button = (ImageView) mBottomPanel.findViewById(R.id.alarm1_button);
		mAlarm1_button.setVisibility(context.getAlarmout_num() >= 1 ? View.VISIBLE : View.GONE);
		mBottomPanel.findViewById(R.id.tv_alarm1).setVisibility(
				context.getAlarmout_num() >= 1 ? View.VISIBLE : View.GONE);
		mAlarm1_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				// Outputs are zero-based in the request, so button 1 sends ch=0.
				clickAlarmoutChannel(0);
			}
		});
		mBottomPanel.findViewById(R.id.tv_alarm1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(0);
			}
		});

		mAlarm2_button = (ImageView) mBottomPanel.findViewById(R.id.alarm2_button);
		mAlarm2_button.setVisibility(context.getAlarmout_num() >= 2 ? View.VISIBLE : View.GONE);
		mBottomPanel.findViewById(R.id.tv_alarm2).setVisibility(
				context.getAlarmout_num() >= 2 ? View.VISIBLE : View.GONE);
		mAlarm2_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(1);
			}
		});
		mBottomPanel.findViewById(R.id.tv_alarm2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(1);
			}
		});

		mAlarm3_button = (ImageView) mBottomPanel.findViewById(R.id.alarm3_button);
		mAlarm3_button.setVisibility(context.getAlarmout_num() >= 3 ? View.VISIBLE : View.GONE);
		mBottomPanel.findViewById(R.id.tv_alarm3).setVisibility(
				context.getAlarmout_num() >= 3 ? View.VISIBLE : View.GONE);
		mAlarm3_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(2);
			}
		});
		mBottomPanel.findViewById(R.id.tv_alarm3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(2);
			}
		});

		mAlarm4_button = (ImageView) mBottomPanel.findViewById(R.id.alarm4_button);
		mAlarm4_button.setVisibility(context.getAlarmout_num() >= 4 ? View.VISIBLE : View.GONE);
		mBottomPanel.findViewById(R.id.tv_alarm4).setVisibility(
				context.getAlarmout_num() >= 4 ? View.VISIBLE : View.GONE);
		mAlarm4_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(3);
			}
		});
		mBottomPanel.findViewById(R.id.tv_alarm4).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismissFloatingPanelAndDim();
				clickAlarmoutChannel(3);
			}
		});

		/** Division number buttons **/
		ImageView division1Button = (ImageView) mBottomPanel.findViewById(R.id.division_1);
		// All four division buttons share one listener, which tells them apart by view ID.
		division1Button.setOnClickListener(mOnDivisionNumberClickListener);
		ImageView division4Button = (ImageView) mBottomPanel.findViewById(R.id.division_4);
		division4Button.setOnClickListener(mOnDivisionNumberClickListener);
		mDivision9Button = (ImageView) mBottomPanel.findViewById(R.id.division_9);
		mDivision9Button.setOnClickListener(mOnDivisionNumberClickListener);
		mDivision16Button = (ImageView) mBottomPanel.findViewById(R.id.division_16);
		mDivision16Button.setOnClickListener(mOnDivisionNumberClickListener);
		// Dims and disables the 9 and 16 options when there are too few channels to fill them.
		updateDivisionButtonVisibility();

		View event_search = mBottomPanel.findViewById(R.id.button_event_search);
		event_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissFloatingPanelAndDim();
				((MainActivity) getActivity()).clickEventSearch();
			}
		});

		View systemInfoButton = mBottomPanel.findViewById(R.id.button_system_info);
		systemInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissFloatingPanelAndDim();
				Intent intent = new Intent(getActivity(), SettingActivityInner.class);
				intent.putExtra("device", mDevice);
				startActivity(intent);
			}
		});

		final ImageView button_secondary_stream = (ImageView) mBottomPanel.findViewById(R.id.button_secondary_stream);
		// The icon shows the stream in use: "lq" for the secondary stream and "hq" otherwise.
		button_secondary_stream.setImageResource(mDevice.isSecondaryStream() ? R.drawable.lq : R.drawable.hq);
		button_secondary_stream.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches between stream types 0 and 1 and saves the device through Helper right
				// away.
				mDevice.setStreamType(mDevice.isSecondaryStream() ? 0 : 1);
				new Helper(getActivity()).updateDevice(mDevice);
				button_secondary_stream.setImageResource(mDevice.isSecondaryStream() ? R.drawable.lq : R.drawable.hq);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
				alertDialogBuilder.setTitle("已儲存").setMessage("")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the single view is rebuilt, because getVideoUri already
								// takes the second stream whenever more than one cell is shown, so
								// multi-cell pages do not change.
								if (mVideoCount == 1)
									showDivisionVideoView();
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show();
			}
		});

		final ImageView button_push = (ImageView) mBottomPanel.findViewById(R.id.button_push);
		button_push.setImageResource(mDevice.isPushEnabled() ? R.drawable.push_on : R.drawable.push_off);
		button_push.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning push off also clears the registered flag; GetDeviceInfoTask then reads
				// the MAC and registers or unregisters.
				mDevice.setPushEnabled(!mDevice.isPushEnabled());
				if (!mDevice.isPushEnabled()) {
					mDevice.setPushRegistered(false);
				}
				CommonUtils.executeAsyncTask(new GetDeviceInfoTask());
				button_push.setImageResource(mDevice.isPushEnabled() ? R.drawable.push_on : R.drawable.push_off);
			}

		});
	}

	/**
	 * Request codes 1 and 2 belong to the snapshot and microphone permission requests; on a grant
	 * the action that asked for it is run again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == 1) {
				clickSnapshot();
			} else if (requestCode == 2) {
				clickMircophone();
			}
		}
	}

	/**
	 * Reads the on/off state of each alarm output from the device and sets the four alarm button
	 * icons to match.
	 */
	private void showAlarmOutSheet() {
		final MainActivity context = (MainActivity) getActivity();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(7000, TimeUnit.MILLISECONDS);
		// Credentials are sent only after the device answers with an authentication challenge,
		// which is when OkHttp calls authenticate.
		client.setAuthenticator(new Authenticator() {
			@Override
			public Request authenticate(Proxy proxy, Response response) throws IOException {
				String credential = Credentials.basic(mDevice.getUser(), mDevice.getPassword(context));
				return response.request().newBuilder()
						.header("Authorization", credential).build();
			}

			@Override
			public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
				return null; // Null indicates no attempt to authenticate.
			}
		});

		String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
				+ ":"
				+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort()
				: mDevice.getPort()) + "/alarmout.cgi";
		Request okrequest = new Request.Builder().url(url).build();
		client.newCall(okrequest).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, "請確認網路狀態，並確定DVR有更新此功能", Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onResponse(Response response) throws IOException {
				// A non-200 reply means the device does not support the sheet; the body is closed
				// because it is not read.
				if (response.code() != 200) {
					response.body().close();
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.the_function_is_not_supported, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					// One character per alarm output.
					final String[] array = response.body().string().split("(?!^)");
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Each character of the reply is one output, so "1010" makes outputs 1
							// and 3 show the "on" icon and outputs 2 and 4 the "off" icon.
							int dvr_alarmout_num = context.getAlarmout_num();
							List<Integer> resIDs = new ArrayList<>();
							// Output numbers are one-based here and index the character array from
							// 0.
							for (int output_id = 1; output_id <= dvr_alarmout_num; ++output_id) {
								boolean isON = array[output_id - 1].equals("1");

								int imgResID;
								if (isON) {
									imgResID = R.drawable.alarm_on;
								} else {
									imgResID = R.drawable.alarm_off;
								}

								if (output_id == 1) {
									mAlarm1_button.setImageResource(imgResID);
								} else if (output_id == 2) {
									mAlarm2_button.setImageResource(imgResID);
								} else if (output_id == 3) {
									mAlarm3_button.setImageResource(imgResID);
								} else if (output_id == 4) {
									mAlarm4_button.setImageResource(imgResID);
								}
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Takes a snapshot of the selected view in the stream quality of the device setting; without a
	 * selection it only asks the user to pick a channel.
	 */
	private void clickSnapshot() {
		if ((mSelectedVideoViewIndex < 0) || (mSelectedVideoViewIndex >= mVideoViews.size())) {
			CommonUtils.showSelectChannelToast(getActivity());
			return;
		}
		mVideoViews.get(mSelectedVideoViewIndex).drawBitmap(mDevice.isPrimaryStream(),
				mSnapshotCallback);
	}

	/**
	 * After the delay, paging is set up again for the current division and the progress dialog is
	 * closed.
	 */
	private void dismissProgressDialogAfter(int milliSeconds) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updatePagingEnabled();
				dismissProgressDialog();
			}
		}, milliSeconds);
	}

	/**
	 * Sends a request for one alarm output, given as a zero-based index, and reports the device's
	 * answer in a toast.
	 */
	private void clickAlarmoutChannel(final int output_id) {
		final MainActivity context = (MainActivity) getActivity();

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
		client.setAuthenticator(new Authenticator() {
			@Override
			public Request authenticate(Proxy proxy, Response response) throws IOException {
				String credential = Credentials.basic(mDevice.getUser(), mDevice.getPassword(context));
				return response.request().newBuilder()
						.header("Authorization", credential).build();
			}

			@Override
			public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
				return null; // Null indicates no attempt to authenticate.
			}
		});

		String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
				+ ":"
				+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort()
				: mDevice.getPort()) + "/alarmout.cgi?ch="
				+ output_id;
		Request okrequest = new Request.Builder().url(url).build();
		client.newCall(okrequest).enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.the_function_is_not_supported, Toast.LENGTH_LONG).show();
					}
				});
			}

			@Override
			public void onResponse(final Response response) throws IOException {
				final String newStr = response.body().string();
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A reply containing "Auto" means the output is under automatic control,
						// and that is reported instead of a success.
						if (newStr.contains("Auto")) {
							Toast.makeText(context, "It is Auto Mode!", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, (response.code() == 200 ? R.string.sent_success
									: R.string.the_function_is_not_supported), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Parses the stored comma-separated ID order, so "3,1,2" gives [3, 1, 2]; with no stored order
	 * it lists the channels' IDs as given.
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
	 * Lowers the division to the largest square that fits the channels: with 5 channels and 9
	 * stored, 9 is too big and 4 is chosen and saved.
	 */
	private void ensureVideoCount() {
		int channelCount = mChannels.size();
		if (mVideoCount <= channelCount) {
			return;
		}

		for (int i = 3; i > 0; i--) {
			int count = i * i;
			if (count <= channelCount) {
				mVideoCount = count;
				PreferenceUtils.setVideoCount(getActivity(), count);
				break;
			}
		}
	}

	/**
	 * Pages are the channel containers plus two blank placeholders at the ends that the page
	 * listener uses to wrap around.
	 */
	private class VideoAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view;

			// Position 0 and position mTotalPage + 1 get plain empty views.
			if ((position == 0) || (position == mTotalPage + 1)) {
				view = new View(context);
			} else {
				// Real positions show the cached container of page position − 1.
				container.addView(mVideoContainers.get(position - 1));
				view = mVideoContainers.get(position - 1);
			}
			return view;
		}

		@Override
		public int getCount() {
			// Add two pages:
			// The first is to show the last page.
			// The last is to show the first page.
			return mTotalPage + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Here we set all the pages as new to guarantee the VideoView
			// will be recreated after notifyDataSetChanged
			return POSITION_NONE;
		}
	}

	/**
	 * Rounds up: 10 channels at 4 per page give quotient 2 and remainder 2, so 3 pages.
	 */
	private int getTotalPage() {
		int channelCount = mChannelSequence.size();
		int videoCount = mVideoCount;
		int mod = channelCount % videoCount;
		int quotient = channelCount / videoCount;

		if (mod > 0) {
			quotient++;
		}

		return quotient;
	}

	/**
	 * Keeps the first channel of the page in view: page 2 at 4 per page starts at sequence index
	 * 8, which is page 0 at 9 per page.
	 */
	private void updateVideoCount(int count) {
		// Keep the first channel of the current page on the new page.
		int firstChannelIndex = mPageIndex * mVideoCount;
		mPageIndex = firstChannelIndex / count;

		mVideoCount = count;
		mTotalPage = getTotalPage();

		Context context = getActivity();
		if (context != null) {
			PreferenceUtils.setVideoCount(context, mVideoCount);
		}

	}

	/**
	 * Rebuilds directly when the pager is already on the page, since setCurrentItem to the same
	 * position raises no selection event; otherwise onPageSelected does the rebuild.
	 */
	private void showPage(int index) {
		int current = mPager.getCurrentItem();
		if (current == index + 1) {
			showDivisionVideoView();

		} else {
			// Pager positions are shifted by the leading placeholder page.
			mPager.setCurrentItem(index + 1);
		}
	}

	/**
	 * Swiping is only useful when the channels need more than one page.
	 */
	private void updatePagingEnabled() {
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
	 * Replaces the current page's views: it releases the old ones, centres a fresh grid, connects
	 * one VideoView per channel on the page, and sets selection, PTZ and audio.
	 */
	private void showDivisionVideoView(boolean applySelectedIndex) {
		// Scheduled before the activity check, so the progress dialog is closed 1.5 s later even
		// when nothing is built.
		dismissProgressDialogAfter(1500);

		MainActivity context = (MainActivity) getActivity();
		if (context == null) {
			return;
		}

		long time = System.currentTimeMillis();

		// Stops the players and empties every container before the new grid is added.
		release();

		// Initialize LayoutParams
		LinearLayout.LayoutParams paramsRow = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
		LinearLayout.LayoutParams paramsColumn = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		LinearLayout.LayoutParams paramsVideo = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		// Nominal cell size for the stream type, used to centre the grid before any frame has been
		// decoded.
		Rect maxBounds = getVideoViewBounds(null);
		int maxCount = (int) Math.sqrt(mVideoCount);
		int maxVideoWidth = maxBounds.width() * maxCount;
		int maxVideoHeight = maxBounds.height() * maxCount;
		LinearLayout videoContainer = mVideoContainers.get(mPageIndex);

		// Before the first size event, the current container's own measured size is used.
		if ((mVideoContainerWidth == 0) || (mVideoContainerHeight == 0)) {
			mVideoContainerWidth = videoContainer.getWidth();
			mVideoContainerHeight = videoContainer.getHeight();
		}

		int padleft = (mVideoContainerWidth - maxVideoWidth) / 2;
		int padtop = (mVideoContainerHeight - maxVideoHeight) / 2;

		setVideoContainerPadding(videoContainer, padleft, padtop);
		mPtzControl.setPadding(0, 0, 0, 0);

		// Builds a maxCount × maxCount grid of equally weighted rows and columns; cells beyond the
		// channels on a last page stay empty.
		for (int row = 0; row < maxCount; row++) {
			LinearLayout rowLayout = new LinearLayout(context);
			rowLayout.setOrientation(LinearLayout.HORIZONTAL);
			rowLayout.setLayoutParams(paramsRow);

			for (int column = 0; column < maxCount; column++) {
				LinearLayout columnLayout = new LinearLayout(context);
				columnLayout.setLayoutParams(paramsColumn);
				columnLayout.setTag(row * maxCount + column);
				columnLayout.setOnClickListener(mOnVideoViewCellClickListener);

				rowLayout.addView(columnLayout);
				mVideoViewCells.add(columnLayout);
			}

			videoContainer.addView(rowLayout);
		}

		int videoViewIndex;
		String user = mDevice.getUser();
		String password = mDevice.getPassword(context);
		for (videoViewIndex = 0; videoViewIndex < mVideoCount; videoViewIndex++) {
			// On page 1 with 4 per page and 6 channels, indexes 4 and 5 get views and cells 2 and
			// 3 remain empty.
			int channelIndex = mPageIndex * mVideoCount + videoViewIndex;
			LogUtils.d(TAG, "channelIndex: ", channelIndex);

			if (channelIndex < mChannelSequence.size()) {
				int channelId = mChannelSequence.get(channelIndex);
				LogUtils.d(TAG, "channelId: ", channelId);

				VideoView videoView = new VideoView(context, null, maxBounds);
				videoView.setLayoutParams(paramsVideo);

				mVideoViewCells.get(videoViewIndex).addView(videoView);
				// listed before its connection starts, whose result is checked against this list
				mVideoViewChannelIds.add(channelId);

				// A view is still created for an unknown channel ID, but it is given no source,
				// and no double-tap listener or tag.
				if (mChannelId2Channel.indexOfKey(channelId) >= 0) {
					String dataSource = getVideoUri(channelId);

					String cameraTitle = null;
					List<String> titles = context.getmCameraTitles();
					if (titles != null) {
						// Camera titles are listed by channel ID minus one.
						cameraTitle = titles.get(channelId - 1);
					}

					// Pass the port only when HTTP and RTSP share it.
					int usePortConfigToTryOneForMixedProtocol = mDevice.getPort() == mDevice.getRtspPort()
							? mDevice.getPort() : 0;

					// Passes the channel ID, the audio/stream index (channel ID minus one) and the
					// cell index; the cell index comes back in onConnectionResult and keys
					// mRectBounds.
					videoView.setDataSource(dataSource, user, password, channelId, channelId - 1,
							videoViewIndex, mConnectionResultListener, usePortConfigToTryOneForMixedProtocol, cameraTitle);
					videoView.setOnDoubleTapListener(mOnVideoDoubleTapListener);
					// The double-tap listener reads this tag as the channel ID.
					videoView.setTag(channelId);
				}

				videoView.setOnScaleListener(mOnScaleListener);
				videoView.setOnOneTapListener(mOnOneTapListener);
				mVideoViews.add(videoView);
				mDecodeBoundsAdjustedList.add(false);
			}
		}

		// Only the single view allows pinch zoom.
		if (mVideoCount == 1) {
			Widget.setZoomable(true);

			// When only one video view is created, focus on it.
			if (!applySelectedIndex || (mSelectedVideoViewIndex < 0)
					|| (mSelectedVideoViewIndex >= mVideoCount)) {
				// In the single view the one cell is selected, unless a restored valid selection
				// is being applied.
				mSelectedVideoViewIndex = 0;
			}
			if (CommonUtils.isViewVisible(mPtzControl)) {
				mPtzControl.setChannel(mDevice, mVideoViewChannelIds.get(mSelectedVideoViewIndex));
			}
		} else {
			Widget.setZoomable(false);

			// In a multi-cell view the restored selection is only kept on the initial build;
			// rebuilding after a page change clears it and hides PTZ.
			if (applySelectedIndex && (mSelectedVideoViewIndex >= 0)
					&& (mSelectedVideoViewIndex < mVideoCount)) {
				mVideoViews.get(mSelectedVideoViewIndex).setRectangle(true);
				if (CommonUtils.isViewVisible(mPtzControl)) {
					mPtzControl.setChannel(mDevice, mVideoViewChannelIds.get(mSelectedVideoViewIndex));
				}
			} else {
				mSelectedVideoViewIndex = -1;
				if (CommonUtils.isViewVisible(mPtzControl)) {
					mPtzControl.setVisibility(View.GONE);
				}
			}
		}

		// With audio on and a cell selected, audio follows that cell; otherwise the audio ID is
		// set to the first view's channel.
		if (mAudioOn && (mSelectedVideoViewIndex >= 0) && (mSelectedVideoViewIndex < mVideoCount)) {
			mAudioPlayer.setID(mVideoViewChannelIds.get(mSelectedVideoViewIndex) - 1);
		} else {
			// Use the audio of the first one.
			mAudioPlayer.setID(mVideoViewChannelIds.get(0) - 1);
		}

	}

	/**
	 * IP Camera: channelId = 41, index = 40</br>
	 * NVR: channelId = 3, index = 2
	 */
	private String getVideoUri(int channelId) {
		// The first stream URI is used by default; the second is used for the secondary stream, or
		// whenever more than one cell is shown, when the channel has one.
		Channel channel = mChannelId2Channel.get(channelId);
		ArrayList<String> streamUris = channel.getStreamUris();
		String stream = streamUris.get(0);
		if (mDevice.isSecondaryStream() || mVideoCount > 1) {
			if (streamUris.size() > 1) {
				stream = streamUris.get(1);
			}
		}

		// Uses the address stored after a DNS lookup when there is one, and the configured address
		// otherwise.
		String strUseIpIfExistInDatabase = mDevice.getmIp_after_dns_lookup();
		if (strUseIpIfExistInDatabase == null) {
			strUseIpIfExistInDatabase = mDevice.getIp();
		}

		String dataSource = "rtsp://"
				+ (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : strUseIpIfExistInDatabase)
				+ ":"
				+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedRtspPort()
				: mDevice.getRtspPort()) + "/" + stream;
		LogUtils.critical(TAG, "dataSource: ", dataSource);

		return dataSource;
	}

	/**
	 * Works out where a frame of the given size sits inside one grid cell, keeping its aspect
	 * ratio and centring it; with null it uses a nominal size for the stream type.
	 */
	private Rect getVideoViewBounds(Rect frameBounds) {
		Rect bounds;
		if (frameBounds != null) {
			bounds = frameBounds;
		} else {
			// Defines the initial rectangle of the video bounds, i.e. reserve
			// the space for the video.
			if (mDevice.isPrimaryStream()) {
				// Nominal sizes: 1920×1080 for the primary stream and 640×360 otherwise.
				bounds = new Rect(0, 0, 1920, 1080);
			} else {
				bounds = new Rect(0, 0, 640, 360);
			}
		}

		float defaultAspectRatio = 16.0f / 9.0f;
		int count = (int) Math.sqrt(mVideoCount);

		if ((mVideoContainerWidth == 0) || (mVideoContainerHeight == 0)) {
			mVideoContainerWidth = mVideoContainers.get(mPageIndex).getWidth();
			mVideoContainerHeight = mVideoContainers.get(mPageIndex).getHeight();
		}

		int videoWidth = 0;
		int videoHeight = 0;
		Activity activity = getActivity();

		if (activity != null) {
			boolean isPortrait;

			// Acquire device size
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();

			// On versions before HONEYCOMB_MR2, size stays (0, 0), so portrait comes from the
			// orientation and the overflow checks below are skipped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					display.getRealSize(size);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					display.getSize(size);
				}

				isPortrait = size.x < size.y;

			} else {
				isPortrait = mOrientation == Configuration.ORIENTATION_PORTRAIT;
			}

			// Portrait fits 16:9 cells to the width first and falls back to the height when the
			// column would be taller than the screen; landscape does the reverse.
			if (isPortrait) {
				videoWidth = mVideoContainerWidth / count;
				videoHeight = (int) (videoWidth / defaultAspectRatio);

				if ((size.y != 0) && (videoHeight * count > size.y)) {
					videoHeight = mVideoContainerHeight / count;
					videoWidth = (int) (videoHeight * defaultAspectRatio);
				}
			} else {
				videoHeight = mVideoContainerHeight / count;
				videoWidth = (int) (videoHeight * defaultAspectRatio);

				if ((size.x != 0) && (videoWidth * count > size.x)) {
					videoWidth = mVideoContainerWidth / count;
					videoHeight = (int) (videoWidth / defaultAspectRatio);
				}
			}

			// Shrinks the 16:9 cell to the frame's ratio and centres it: a 640×360 cell with a 4:3
			// frame gives 480 px width, so the bounds are (80, 0, 560, 360).
			if ((videoWidth != 0) && (videoHeight != 0)) {

				int newVideoWidth = videoWidth;
				int newVideoHeight = videoHeight;
				float newAspectRatio = (float) bounds.width() / (float) bounds.height();

				if (newAspectRatio < defaultAspectRatio) {
					newVideoWidth = (int) (videoHeight * newAspectRatio);
					if (newVideoWidth > videoWidth) {
						newVideoWidth = videoWidth;
						newVideoHeight = (int) (newVideoWidth / newAspectRatio);
					}
				} else {
					newVideoHeight = (int) (videoWidth / newAspectRatio);
					if (newVideoHeight > videoHeight) {
						newVideoHeight = videoHeight;
						newVideoWidth = (int) (newVideoHeight * newAspectRatio);
					}
				}

				int left = 0;
				int top = 0;

				if (newVideoWidth < videoWidth) {
					left = (videoWidth - newVideoWidth) / 2;
				}
				if (newVideoHeight < videoHeight) {
					top = (videoHeight - newVideoHeight) / 2;
				}

				bounds.set(left, top, left + newVideoWidth, top + newVideoHeight);
			}

			// In portrait with the 4:3 preference on, the height is forced from the right edge, so
			// right 1080 gives bottom 810.
			if (PreferenceUtils.getIsForce4_3(activity) && (mOrientation == Configuration.ORIENTATION_PORTRAIT)) {
				bounds.bottom = (int) (bounds.right / 4.0f * 3.0f);
			}
		}

		return bounds;
	}

	/**
	 * Fits every live view to its decoded size in one pass without marking it, unlike the retrying
	 * runnable.
	 */
	private void updateVideoViewLayoutByDecodeBounds() {
		if (mVideoViews == null || mVideoViews.isEmpty()) {
			return;
		}

		for (VideoView videoView : mVideoViews) {
			if (isDetached()) {
				break;
			}

			if (videoView == null) {
				continue;
			}

			if (!videoView.isReleased()) {
				Rect bounds = getVideoViewDecodeBounds(videoView);

				if (bounds != null) {
					updateVideoViewLayout(videoView, bounds);
				}
			}
		}
	}

	/**
	 * Asks the native decoder for the view's frame size by its mID and returns fitted bounds, or
	 * null while either dimension is not positive.
	 */
	private Rect getVideoViewDecodeBounds(VideoView videoView) {
		Rect bounds = null;
		int decodedWidth = NativeCalls.getDecodeWidth(videoView.mID);
		int decodedHeight = NativeCalls.getDecodeHeight(videoView.mID);
		LogUtils.d(TAG, "Decode bounds ", videoView.mID, ": ", decodedWidth, ", ", decodedHeight);

		if ((decodedWidth > 0) && (decodedHeight > 0)) {
			bounds = getVideoViewBounds(new Rect(0, 0, decodedWidth, decodedHeight));
		}

		return bounds;
	}

	private void updateVideoViewLayout(VideoView videoView, Rect bounds) {
		videoView.setVideoLocation(bounds);
	}

	/**
	 * Stops each player with deAlloc, empties all containers and clears the parallel per-view
	 * lists; it also cancels the decode-bounds retry so it cannot touch views that are gone.
	 */
	public void release() {
		mHandler.removeCallbacks(mUpdateVideoViewLayoutByDecodeBoundsRunnable);

		for (VideoView videoView : mVideoViews) {// Stop the players
			videoView.deAlloc();
		}
		System.gc();

		for (LinearLayout videoContainer : mVideoContainers) {
			videoContainer.removeAllViews();
		}
		mVideoViews.clear();
		mVideoViewChannelIds.clear();
		mVideoViewCells.clear();
		mDecodeBoundsAdjustedList.clear();
	}

	/**
	 * Switches to another device: it stops the microphone, rebuilds the channel state, returns to
	 * page 0 and rebuilds the grid.
	 */
	public void changeDevice(Device device, ArrayList<Channel> channels) {
		closeMicrophone();

		mDevice = device;
		mChannels = channels;
		mChannelId2Channel = CommonUtils.parseChannelList(mChannels);
		mChannelSequence = getChannelSequence();
		ensureVideoCount();
		// Containers must exist for the new channel count before notifyDataSetChanged makes the
		// adapter request pages.
		ensureVideoContainers();
		mTotalPage = getTotalPage();
		mPageIndex = 0;

		updateDivisionButtonVisibility();
		mAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(mPageIndex + 1);
		updatePagingEnabled();
		showDivisionVideoView();
	}

	/**
	 * Same switch as the two-argument version, but it opens the page that holds the given channel.
	 */
	public void changeDevice(Device device, ArrayList<Channel> channels, int channelId) {
		closeMicrophone();

		mDevice = device;
		mChannels = channels;
		mChannelId2Channel = CommonUtils.parseChannelList(mChannels);
		mChannelSequence = getChannelSequence();
		ensureVideoCount();
		ensureVideoContainers();
		mTotalPage = getTotalPage();
		mPageIndex = getPageIndex(channelId);

		updateDivisionButtonVisibility();
		mAdapter.notifyDataSetChanged();
		mPager.setCurrentItem(mPageIndex + 1);
		updatePagingEnabled();
		showDivisionVideoView();
	}

	/**
	 * Grows the container and bounds lists for a device with more channels; neither list is ever
	 * shrunk.
	 */
	private void ensureVideoContainers() {
		int count = mVideoContainers.size();
		int channelCount = mChannelSequence.size();

		if (count < channelCount) {// Add containers for the extra channels
			Context context = getActivity();
			for (int i = count; i < channelCount; i++) {
				addVideoContainer(context);
			}
		}
		for (int i = mRectBounds.size(); i < channelCount; i++) {
			mRectBounds.add(new Rect());
		}
	}

	/**
	 * Moves forward one page without wrapping; it returns false on the last page.
	 */
	private boolean nextPage() {
		boolean changed = false;
		if (mPageIndex + 1 < mTotalPage) {
			changePage(mPageIndex + 1);
			changed = true;
		}
		return changed;
	}

	private boolean previousPage() {
		boolean changed = false;
		if (mPageIndex - 1 >= 0) {
			changePage(mPageIndex - 1);
			changed = true;
		}
		return changed;
	}

	/**
	 * Sets the page and rebuilds the views directly, without moving the pager.
	 */
	private void changePage(int index) {
		mPageIndex = index;
		showDivisionVideoView();
	}

	/**
	 * Closes the player and updates the icon and flag together so they stay consistent.
	 */
	private void closeAudio() {
		mAudioPlayer.close();
		mAudioButton.setImageDrawable(mIconAudioOff);
		mAudioOn = false;
	}

	/**
	 * The argument is an audio ID, i.e. a channel ID minus one.
	 */
	private void openAudio(int videoID) {
		mAudioPlayer.open(videoID);
		mAudioButton.setImageDrawable(mIconAudioOn);
		mAudioOn = true;
	}

	private void closeMicrophone() {
		mMicrophonePlayer.stop(false);
		mTwoway_audio_button.setImageDrawable(mIconMicrophoneOff);
		mMicroPhoneOn = false;
	}

	/**
	 * Request code 2 matches the microphone branch in onRequestPermissionsResult.
	 */
	private void openMicrophone() {
		if (PermissionManager.ensurePermissionGranted(VideoFragment.this,
				Manifest.permission.RECORD_AUDIO, 2)) {
			clickMircophone();
		}
	}

	/**
	 * Starts two-way audio over the device's HTTP address, using the same P2P loopback mapping as
	 * the other requests.
	 */
	private void clickMircophone() {
		String ip;
		if (TUTK_p2p.getInstance().isInP2pMode()) {
			ip = "127.0.0.1";
		} else {
			ip = mDevice.getIp();
		}

		int httpport;
		if (TUTK_p2p.getInstance().isInP2pMode()) {
			httpport = TUTK_p2p.getInstance().GetMappedHttpPort();
		} else {
			httpport = mDevice.getPort();
		}
		mMicrophonePlayer.start(ip, httpport, mDevice.getUser(), mDevice.getPassword(getContext()));

		mTwoway_audio_button.setImageDrawable(mIconMicrophoneOn);
		mMicroPhoneOn = true;
	}

	/**
	 * Page that holds a channel: with sequence [3,1,2,5,4] and 4 per page, channel 4 is at index
	 * 4, which is page 1.
	 */
	private int getPageIndex(int channelId) {
		return (mChannelSequence.indexOf(channelId) / mVideoCount);
	}

	/**
	 * 16 cells need more than 9 channels and 9 cells need more than 4; the other buttons stay
	 * enabled.
	 */
	private void updateDivisionButtonVisibility() {
		int size = mChannels.size();

		if (size <= 9) {
			mDivision16Button.setClickable(false);
			mDivision16Button.setAlpha(0.3f);
		} else {
			mDivision16Button.setClickable(true);
			mDivision16Button.setAlpha(1.0f);
		}

		if (size <= 4) {
			mDivision9Button.setClickable(false);
			mDivision9Button.setAlpha(0.3f);
		} else {
			mDivision9Button.setClickable(true);
			mDivision9Button.setAlpha(1.0f);
		}
	}

	/**
	 * Cancels pending relayouts, swaps in a bottom panel inflated for the new orientation, and
	 * sets fullscreen and bar visibility to match.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mHandler.removeCallbacks(mUpdateVideoViewLayoutByDecodeBoundsRunnable);
		mHandler.removeCallbacks(mUpdatePagerSizeRunnable);
		// Re-inflate the bottom panel for the new orientation.
		mRoot.removeView(mBottomPanel);
		mBottomPanel = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_video_bottom_panel, mRoot, false);
		// The orientation is refreshed before initBottomPanel, because its sizes depend on
		// mOrientation.
		mOrientation = getResources().getConfiguration().orientation;
		initBottomPanel();
		// The new panel is inserted at child index 3 of mRoot.
		mRoot.addView(mBottomPanel, 3);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateFullscreenStatus(true);
			mBottomPanel.setVisibility(View.GONE);
			mTopBar.setVisibility(View.GONE);
			mThree_lights.setVisibility(View.GONE);

		} else {
			showNavigationBar();
			updateFullscreenStatus(false);
			mBottomPanel.setVisibility(View.VISIBLE);
			mTopBar.setVisibility(View.VISIBLE);
			mThree_lights.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies centring padding; in portrait the grid is shifted up by the 60 dp offset, taking it
	 * from the top padding and adding it to the bottom padding.
	 */
	private void setVideoContainerPadding(View videoContainer, int padleft, int padtop) {
		float defaultPanel_height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				mVerticalOffset_dp, getResources().getDisplayMetrics());

		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {// Landscape
			videoContainer.setPadding(padleft, padtop, padleft, padtop);
		} else {// Portrait: shift the video up by the panel offset
			videoContainer.setPadding(padleft, (int) (padtop - defaultPanel_height), padleft,
					(int) (padtop + defaultPanel_height));
		}
	}

	/**
	 * Channel shown in the first cell of the current page.
	 */
	public int getCurrentFirstChannelId() {
		return mChannelSequence.get(mVideoCount * mPageIndex);
	}

	/**
	 * Hides PTZ with a fade, or shows it for the selected channel after switching to the single
	 * view when needed.
	 */
	private void clickPtzButton() {
		dismissFloatingPanelAndDim();

		if (CommonUtils.isViewVisible(mPtzControl)) {
			// The end action sets the control to GONE after the fade completes.
			mPtzControl.animate().alpha(0.0f).withEndAction(mPtzControlOutAnimationEndAction)
					.start();
			mTV_title.setText(mDevice.getName());
			mBottomPanel.setVisibility(View.VISIBLE);
		} else {
			if ((mSelectedVideoViewIndex >= 0) && (mVideoViewChannelIds.size() > 0)) {
				int channelId = mVideoViewChannelIds.get(mSelectedVideoViewIndex);
				Channel channel = mChannelId2Channel.get(channelId);

				// A channel that does not support PTZ only produces a toast.
				if (channel.supportPtz()) {
					if (mVideoCount > 1) {
						updateVideoCount(1);
						// In the single view the page index equals the sequence index, so this
						// overrides the page that updateVideoCount computed.
						mPageIndex = mChannelSequence.indexOf(channelId);
						mAdapter.notifyDataSetChanged();
						mPager.setPagingEnabled(true);
						showPage(mPageIndex);
					}

					mPtzControl.setChannel(mDevice, channelId);

					// View alpha needs ICE_CREAM_SANDWICH or later; older versions show the
					// control without a fade.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mPtzControl.setAlpha(0.0f);
					}

					mPtzControl.setVisibility(View.VISIBLE);
					mTV_title.setText("PTZ");
					mBottomPanel.setVisibility(View.GONE);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						mPtzControl.animate().alpha(1.0f).start();
					}
				} else {
					CommonUtils.showPtzNotSupportedToast(getActivity());
				}
			} else {
				CommonUtils.showSelectChannelToast(getActivity());
			}
		}
	}

	/**
	 * Reads the channel count and the MAC from the device in the background, then registers or
	 * unregisters push according to the device's push setting.
	 */
	class GetDeviceInfoTask extends AsyncTask<Object, Object, Boolean> {
		private static final String CHANNEL_COUNT_TAG = "TOTAL_CHANNEL";
		private static final int DEFAULT_TIMEOUT = 30 * 1000;
		/**
		 * MAC from the device, or one of the Device placeholders when the query failed.
		 */
		private String mac = "";

		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean skipRegister = false;
			Activity activity = context;

			try {
				OkHttpClient client = new OkHttpClient();
				client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
				String url = "http://"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
						+ ":"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance()
								.GetMappedHttpPort() : mDevice.getPort()) + "/device_info.xml";

				Request okrequest = new Request.Builder().url(url).build();

				LogUtils.critical(TAG, "Send device info request: ", url);

				Response okresponse = client.newCall(okrequest).execute();

				int status = okresponse.code();
				String response = okresponse.body().string();
				LogUtils.d(TAG, "status: ", status);
				LogUtils.critical(TAG, "response: ", response);

				// The channel count is only updated from a non-empty 200 response.
				if (status == 200) {
					if (TextUtils.isEmpty(response)) {
						// Should never happen. The response is invalid when
						// 1. The connection is broken.
						// 2. The device cannot be connected.
					} else {
						int channelCount = parseChannelCount(response);
						mDevice.setChannelCount(channelCount);
					}
				}

				url = "http://"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
						+ ":"
						+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance()
								.GetMappedHttpPort() : mDevice.getPort())
						+ "/param.cgi?action=list&group=Network";

				// Basic authorization is sent up front for the Network group request.
				String authorizationHeaderValue = "Basic "
						+ Base64.encodeToString((mDevice.getUser() + ":" + mDevice.getPassword(activity)).getBytes("UTF-8"), Base64.NO_WRAP);
				okrequest = new Request.Builder().url(url).addHeader("AUTHORIZATION", authorizationHeaderValue).build();

				LogUtils.critical(TAG, "Send mac request: ", url);
				okresponse = client.newCall(okrequest).execute();

				status = okresponse.code();
				response = okresponse.body().string();
				LogUtils.d(TAG, "status: ", status);
				LogUtils.critical(TAG, "response: ", response);
				
				// Empty or no-network replies and replies containing "400" become placeholders;
				// otherwise the MAC is cut out of the response.
				if (status == 200) {
					if (TextUtils.isEmpty(response) || Device.MAC_DEVICE_NO_NETWORK.equals(response)) {
						mac = Device.MAC_DEVICE_NO_NETWORK;
					} else if (response.contains("400")) {
						mac = Device.MAC_BAD_REQUEST;
					} else {
						mac = parseMac(response);
					}
				} else {
					mac = Device.MAC_DEVICE_NO_NETWORK;
				}

			} catch (IOException | IndexOutOfBoundsException e) {
				// A network failure or a response without the expected MAC markers counts as no
				// network.
				mac = Device.MAC_DEVICE_NO_NETWORK;
				LogUtils.e(TAG, e.getMessage(), e);
			}

			// A placeholder for a failed query keeps the device's stored MAC.
			if (!Device.MAC_DEVICE_NO_NETWORK.equals(mac) && !Device.MAC_BAD_REQUEST.equals(mac)) {
				mDevice.setMac(mac);
			}

			// With push off the device is unregistered; otherwise it is marked registered here.
			if (!mDevice.isPushEnabled()) {
				GcmUtils.unregister(activity, mDevice);
			} else {
				mDevice.setPushRegistered(true);
			}

			return skipRegister;
		}

		/**
		 * Runs on the main thread and stops if the fragment is being removed; otherwise push that
		 * is off is simply saved, a placeholder MAC shows the unsupported dialog, and a real MAC
		 * starts registration.
		 */
		@Override
		protected void onPostExecute(Boolean skipRegister) {
			if (isRemoving()) {
				return;
			}

			dismissProgressDialog();

			if (skipRegister || !mDevice.isPushEnabled()) {
				CommonUtils.executeAsyncTask(new CompleteEditTask());
			} else {
				if (Device.MAC_DEVICE_NO_NETWORK.equals(mac) || Device.MAC_BAD_REQUEST.equals(mac)
						|| Device.MAC_EMPTY.equals(mac)) {
					mDevice.setPushRegistered(false);
					CommonDialogFragment
							.getInstance(DIALOG_REQUEST_ID_PUSH_DISABLED,
									R.string.dialog_push_not_supported_message,
									android.R.string.ok, android.R.string.cancel, true)
							.show(context.getSupportFragmentManager(),
									CommonDialogFragment.getFragmentTAG());
				} else {
					CommonUtils.executeAsyncTask(new RegisterPushTask());
				}
			}
		}

		/**
		 * Returns the number inside the first TOTAL_CHANNEL element, or -1 when it is missing or
		 * the XML cannot be parsed.
		 */
		private int parseChannelCount(String response) {
			int count = -1;

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				xpp.setInput(new StringReader(response));
				int eventType = xpp.getEventType();

				// Start xml
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String tag = xpp.getName();
						if (CHANNEL_COUNT_TAG.equals(tag)) {
							String countString = xpp.nextText();
							LogUtils.d(TAG, "Channel count: ", countString);
							count = Integer.parseInt(countString);
							break;
						}
					}
					eventType = xpp.next();
				}
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage(), e);
			}

			return count;
		}

		/**
		 * Returns the text between "MACAddress=" and the next "\nNetwork", so
		 * "MACAddress=X\nNetwork.Y=1" gives "X".
		 */
		private String parseMac(String response) {
			String separator = "MACAddress=";
			String[] candidates = response.split(separator);

			separator = "\nNetwork";
			candidates = candidates[1].split(separator);

			LogUtils.critical(TAG, "Mac: ", candidates[0]);
			return candidates[0];
		}
	}

	/**
	 * Stamps the device with the current time and saves it through Helper in the background.
	 */
	private class CompleteEditTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected void onPreExecute() {
			showProgressDialog();
		}

		@Override
		protected Object doInBackground(Object... params) {
			mDevice.setCreateTime(System.currentTimeMillis());
			new Helper(context).updateDevice(mDevice);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (isRemoving()) {
				return;
			}

			dismissProgressDialog();
		}
	}

	/**
	 * Registers for push in the background; success saves the device, and failure shows the
	 * registration-failed dialog.
	 */
	private class RegisterPushTask extends AsyncTask<Object, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean registered = GcmUtils.register(context, mDevice);
			mDevice.setPushRegistered(registered);
			return registered;
		}

		@Override
		protected void onPostExecute(Boolean registered) {
			if (isRemoving()) {
				return;
			}

			if (registered) {
				CommonUtils.executeAsyncTask(new CompleteEditTask());

			} else {

				CommonDialogFragment.getInstance(DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED,
						R.string.dialog_push_not_registered_message, android.R.string.ok,
						android.R.string.cancel, true).show(context.getSupportFragmentManager(),
						CommonDialogFragment.getFragmentTAG());

			}
		}
	}

	/**
	 * Requests the month's recording map and adds each day that has recordings to the activity's
	 * set, as milliseconds.
	 */
	private void queryHasDataDate(final int year, int month) throws UnsupportedEncodingException {
		MainActivity context = (MainActivity) getActivity();

		// The set belongs to MainActivity and is filled from the OkHttp callback thread.
		final Set hasDataDates = context.mHasPlaybackDataDateSet;

		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
		String url = "http://"
				+ (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
				+ ":"
				+ (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort()
						: mDevice.getPort()) + "/txt_rec_map.cgi?year=" + year + "&month=" + month;

		String authorizationHeaderValue = "Basic "
				+ Base64.encodeToString((mDevice.getUser() + ":" + mDevice.getPassword(context)).getBytes("UTF-8"), Base64.NO_WRAP);

		Request okrequest = new Request.Builder().url(url).addHeader("AUTHORIZATION", authorizationHeaderValue).build();

		Callback okcallback = new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {

			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					JSONObject json = new JSONObject(response.body().string());
					JSONArray arr = json.getJSONArray("event");
					for (int i = 0; i < arr.length(); ++i) {
						JSONObject tmp = arr.getJSONObject(i);
						// Only entries whose "F" is "R" count; "U" is in seconds and is scaled to
						// milliseconds.
						if (tmp.get("F").equals("R")) {
							hasDataDates.add(tmp.getInt("U") * 1000L);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		client.newCall(okrequest).enqueue(okcallback);
	}

	/**
	 * Main-thread step that lays a view out again for its first decoded size, or when the aspect
	 * ratio changes by more than DIFF_RATIO.
	 */
	private class AttachVideoViewRunnable implements Runnable {
		private VideoView videoView;
		private int cellId;
		private int decodeWidth;
		private int decodeHeight;

		public AttachVideoViewRunnable(VideoView videoView, int cellId, int decodeWidth,
				int decodeHeight) {
			this.videoView = videoView;
			this.cellId = cellId;
			this.decodeWidth = decodeWidth;
			this.decodeHeight = decodeHeight;
		}

		@Override
		public void run() {
			// Ignores views released by a rebuild and results without a usable frame size.
			if ((videoView.isReleased()) || (decodeWidth <= 0) || (decodeHeight <= 0)) {
				return;
			}

			Rect bounds = getVideoViewBounds(new Rect(0, 0, decodeWidth, decodeHeight));
			Rect oldBounds = mRectBounds.get(cellId);
			// The per-cell bounds start as empty Rects, so the first result for a cell always lays
			// it out.
			boolean zeroWidth = (bounds.width() == 0) || (oldBounds.width() == 0);
			boolean diffRatio = false;

			if (!zeroWidth) {
				float newRatio = (float) bounds.height() / (float) bounds.width();
				float oldRatio = (float) oldBounds.height() / (float) oldBounds.width();
				float diff = newRatio - oldRatio;
				diffRatio = Math.abs(diff) > DIFF_RATIO;
			}

			if (zeroWidth || diffRatio) {
				updateVideoViewLayout(videoView, bounds);
				mRectBounds.set(cellId, bounds);
			}
		}
	}

	/**
	 * Saves the device through Helper off the main thread, using the context passed to execute.
	 */
	private class UpdateDeviceAsyncTask extends AsyncTask<Context, Object, Object> {
		@Override
		protected Object doInBackground(Context... context) {
			new Helper(context[0]).updateDevice(mDevice);
			return null;
		}

	}
}
