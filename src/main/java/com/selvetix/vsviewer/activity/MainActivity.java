/*
 * Runs the main screen of a viewer that connects to recorder devices and hosts either a device
 * list, a live-video fragment or a playback fragment in one container. Devices are loaded from the
 * local database by LoadDevicesTask. Picking one sets mCurrentDevice and starts
 * GetChannelInfoTask. That task opens a P2P tunnel or resolves the host, fetches device_info.xml,
 * and fills the shared mChannels list, the serial number and the model name. When it finishes,
 * onPostExecute swaps in a VideoFragment or PlaybackFragment built from that list. Launches from a
 * push notification carry a target device, channel and UTC time through these same steps, so that
 * playback can open near the event.
 */
package com.selvetix.vsviewer.activity;

import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.selvetix.vsviewer.Channel;
import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;
import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.fragment.DateTimePickerFragment;
import com.selvetix.vsviewer.fragment.ManageDevicesFragment2;
import com.selvetix.vsviewer.fragment.NoDeviceFragment;
import com.selvetix.vsviewer.fragment.PlaybackFragment;
import com.selvetix.vsviewer.fragment.VideoFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.service.gcm.RegistrationIntentService;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uoi.android.dvr.R;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DateTimePickerFragment.OnDateSetListener,
        CommonDialogFragment.ActionListener {
    /**
     * Intent extra keys read in onCreate. The first marks a launch from the splash screen and
     * allows auto-connect. The second asks the activity to open EditDeviceActivity right away.
     */
    public static final String IS_From_SplashActivity = "IS_From_SplashActivity";
    public static final String Auto_Push_EditDeviceActivity = "Auto_Push_EditDeviceActivity";
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Element names matched by parseChannelInfo and parseSerialNumber in device_info.xml. A PTZ
     * element counts as supported only when its text is exactly "YES".
     */
    private static final String ALMOUT_NUM_TAG = "ALMOUT_NUM";
    private static final String CHANNEL_PTZ_VALUE_POSITIVE = "YES";
    private static final String CHANNEL_PTZ_TAG = "PTZ";
    private static final String CHANNEL_TYPE_TAG = "TYPE";
    private static final String CHANNEL_STREAM_TAG = "URI";
    private static final String CHANNEL_ID_TAG = "ID";
    private static final String CHANNEL_INFO_TAG = "CH_INFO";
    private static final String SerialNumber_TAG = "SN";
    private static final String MODEL_NAME_TAG = "MODEL_NAME";
    /**
     * Request ids passed to CommonDialogFragment and routed back through the ActionListener
     * callbacks. They are kept apart from the REQUEST_* activity codes, even though both sets
     * start at 1.
     */
    private static final int DIALOG_REQUEST_OPEN_DEVICE = 1;
    private static final int DIALOG_REQUEST_AUTHORIZATION_FAILED = 2;
    private static final int DIALOG_REQUEST_CONNECTION_FAILED = 3;
    /**
     * Milliseconds subtracted from the push event time, so that playback starts 10 seconds before
     * the event.
     */
    private static final int PUSH_NOTIFICATION_PLAYBACK_REWIND = 10000;
    private static final boolean SIMULATE_PUSH = false;

    /**
     * Request codes for startActivityForResult, matched in onActivityResult. Only a RESULT_OK
     * reply triggers work for each of them.
     */
    private static final int REQUEST_ADD_DEVICE = 1;
    private static final int REQUEST_MANAGE_DEVICE = 2;
    private static final int REQUEST_EVENT_LIST = 3;

    private Context mContext;

    private Handler mHandler;

    /**
     * Holds the same order as the database query. onNavigationItemSelected indexes it by a menu
     * item's order, so the drawer entries must follow this order.
     */
    private ArrayList<Device> mDevices;
    /**
     * Shared with the fragments by reference. GetChannelInfoTask clears it and refills it on a
     * background thread, and getCameraTitles walks it from an OkHttp thread.
     */
    private ArrayList<Channel> mChannels;
    private String mModel_name;

    /**
     * Serial number from the last parsed device_info.xml. It is reset to null before each device
     * switch, so a previous device's value is not saved onto the new one.
     */
    private String serialNumberOfCurrentxVR;
    /**
     * The device whose channels are being loaded or shown. Background tasks and request builders
     * read it, so it must be set before GetChannelInfoTask runs.
     */
    private Device mCurrentDevice = null;

    // filled on network threads while the date picker reads it
    public Set<Integer> mHasPlaybackDataDateSet = new ConcurrentSkipListSet<>();

    /**
     * Set from the launch intent. GetChannelInfoTask copies it and then clears it, so a single
     * notification is handled once.
     */
    private boolean mFromPushNotification;
    /**
     * Device picked by the notification or intent. LoadDevicesTask matches it by id to set
     * mCurrentDevice, and the delayed push runnable clears it once that has happened.
     */
    private Device mTargetDevice;
    private int mTargetChannelId;

    /**
     * Set by GetChannelInfoTask when the test RTSP connection for the push window succeeds. It
     * decides between playback and live view.
     */
    private boolean mPushNotificationPlaybackHasData;
    /**
     * Event time in milliseconds, converted from the seconds string in the intent extra.
     */
    private long mPushNotificationPlaybackUTC;

    private int mCurrentChannelId;
    /**
     * These two together keep at most one authorization-failed dialog on screen. Both are reset
     * when that dialog is confirmed or cancelled.
     */
    private CommonDialogFragment mAuthorizationFailedDialog;
    private boolean mShowingAuthorizationFailedDialog;

    /**
     * Null while a title request is pending. Otherwise it has one entry per channel index: null
     * when the response lacks that channel, "" when the channel is disabled, or the title text.
     */
    private ArrayList<String> mCameraTitles;
    /**
     * Alarm output count from the ALMOUT_NUM element. It keeps its last parsed value and is not
     * reset on a device switch.
     */
    private int alarmout_num;

    public IQueryUserLevel mIQueryUserLevel;

    /**
     * Can return null until the asynchronous title request from GetChannelInfoTask has answered.
     */
    public ArrayList<String> getmCameraTitles() {
        return mCameraTitles;
    }
    /**
     * Called on the UI thread only after authorize.cgi answers with anything other than "0".
     */
    public interface IQueryUserLevel {
        void onSuccess();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView. The full-screen flag is set
        // here as well, before the content is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        /**
         以串流型態播放的聲音，例如MediaPlayer、SoundPool等。
         STREAM_ALARM： 播放警報的音效
         STREAM_MUSIC： 播放音樂
         STREAM_RING 播放電話鈴聲
         STREAM_SYSTEM 播放系統聲音，例如低電等
         STREAM_VOICE_CALL 通話時
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Created before any task starts, because LoadDevicesTask, GetChannelInfoTask and the
        // posted runnables all use these objects.
        mDevices = new ArrayList<>();
        mChannels = new ArrayList<>();
        mHandler = new Handler();
        findViews();

        // Launch extras are read only on a fresh start. After recreation the saved fragments
        // remain and the intent is not acted on again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mFromPushNotification = intent.getBooleanExtra("notification", false);

            if (!mFromPushNotification) {


                // Auto-connect needs both the preference and the splash flag. It looks up the
                // device stored under the previously connected MAC and connects to it at once
                // through deviceSelected.
                if (PreferenceUtils.getIsAutoConnect(this) && getIntent().getBooleanExtra(IS_From_SplashActivity, false)) {
/**
 * 若要實作從loading頁面進入後就直接連到上次設備直播,
 * 需將上次選擇設備的MAC(吃註冊碼)存Preference,
 * 讓mainActivity下次進來時可取到,並對啟動進來進行分流,
 * 是則走自動連線流程, 否則照舊
 */
//                連線至上次成功連線設備且開啟setting值
                    String previousMacAddress = PreferenceUtils.getPreviousConnectedMacAddress(this);
                    Device tempDevice = new Helper(this).getDevice(previousMacAddress);
                    if (tempDevice != null) {
                        deviceSelected(tempDevice);
                    }
                } else {
                    // A missing "channel_id" extra gives 0 here.
                    mTargetDevice = intent.getParcelableExtra("device");
                    mTargetChannelId = intent.getIntExtra("channel_id", 0);
                }

            } else {
                mTargetDevice = intent.getParcelableExtra("device");
                mTargetChannelId = intent.getIntExtra("channel_id", 0);
                // The extra holds seconds as text, so it is scaled to milliseconds. For example,
                // "100" becomes 100000, and the playback window later starts at 90000.
                mPushNotificationPlaybackUTC = Long.parseLong(intent.getStringExtra("EXTRA_PUSH_NOTIFICATION_UTC")) * 1000;
            }
        }
        // Passes true only on a fresh start. The device list reload runs in parallel with showing
        // the list fragment below.
        CommonUtils.executeAsyncTask(new LoadDevicesTask(savedInstanceState == null));

        showDeviceListFragment();

        // The extra is removed after use so that a later read of the same intent does not open the
        // editor again.
        if (getIntent().getBooleanExtra(Auto_Push_EditDeviceActivity, false)) {
            getIntent().removeExtra(Auto_Push_EditDeviceActivity);
            Intent intent = new Intent(this, EditDeviceActivity.class);
            startActivityForResult(intent, REQUEST_ADD_DEVICE);
        }

        if (mFromPushNotification) {
            // Polls every 500 ms until LoadDevicesTask has matched mTargetDevice into
            // mCurrentDevice. The channel load then uses that device. onDestroy removes any
            // pending poll.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentDevice == null || isDestroyed()) {
                        mHandler.postDelayed(this, 500);
                        return;
                    }
                    // Clearing the target first stops a later LoadDevicesTask from overriding
                    // mCurrentDevice with the notification's device.
                    mTargetDevice = null;
                    CommonUtils.executeAsyncTask(new GetChannelInfoTask());
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the push poll and any pending menu refresh, so neither touches a destroyed
        // activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void findViews() {
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public void onBackPressed() {
        // Inside a device group view, Back returns to the device list. Anywhere else it asks for
        // confirmation before finishing.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null && fragment instanceof ManageDevicesFragment2) {
            showDeviceListFragment();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("確定離開?")
                    .setCancelable(true)
                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("否", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            // Live is offered only from playback. The remaining actions show whenever any fragment
            // fills the container, and all are hidden when it is empty.
            menu.findItem(R.id.action_live).setVisible(fragment instanceof PlaybackFragment ? true : false);
            menu.findItem(R.id.action_playback).setVisible(true);
            menu.findItem(R.id.action_event).setVisible(true);
            menu.findItem(R.id.action_reorder).setVisible(true);
            menu.findItem(R.id.action_reset_order).setVisible(true);
            menu.findItem(R.id.action_force4_3).setVisible(true);
            menu.findItem(R.id.action_alarm_out).setVisible(true);
        } else {
            menu.findItem(R.id.action_live).setVisible(false);
            menu.findItem(R.id.action_playback).setVisible(false);
            menu.findItem(R.id.action_event).setVisible(false);
            menu.findItem(R.id.action_reorder).setVisible(false);
            menu.findItem(R.id.action_reset_order).setVisible(false);
            menu.findItem(R.id.action_force4_3).setVisible(false);
            menu.findItem(R.id.action_alarm_out).setVisible(false);

        }
        return true;
    }

    /**
     * Replaces whatever is in the container without adding to the back stack.
     */
    public void showDeviceListFragment() {
        ManageDevicesFragment manageDevicesFragment = ManageDevicesFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, manageDevicesFragment)
                .commit();
    }

    /**
     * Carries the playback fragment's first visible channel into live view. From any other
     * fragment, live view starts at channel 1.
     */
    public void clickLive() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int targetChannelId = 1;
        if (currentFragment instanceof PlaybackFragment) {
            targetChannelId = ((PlaybackFragment) currentFragment).getCurrentFirstChannelId();
        }
        VideoFragment videoFragment = VideoFragment.newInstance(
                mCurrentDevice, mChannels, targetChannelId, false);
        // The current fragment is removed explicitly before the replace in the same transaction.
        getSupportFragmentManager()
                .beginTransaction()
                .remove(currentFragment)
                .replace(R.id.fragment_container, videoFragment)
                .commit();
        // Fragment commits are asynchronous, so the menu refresh is delayed until the new fragment
        // is in the container.
        postInvalidateOptionsMenu();
    }

    /**
     * Opens the event list only after the user-level check passes. The chosen event comes back
     * through onActivityResult with REQUEST_EVENT_LIST.
     */
    public void clickEventSearch() {
        MainActivity.this.canSeePlayback(mCurrentDevice, new IQueryUserLevel() {
            @Override
            public void onSuccess() {
                Intent intent = new Intent(MainActivity.this, EventListActivity.class);
                intent.putExtra("device", mCurrentDevice);
                intent.putParcelableArrayListExtra("channel_list", mChannels);
                startActivityForResult(intent, REQUEST_EVENT_LIST);
            }
        });


    }

    /**
     * After the user-level check, shows a date/time picker. Its choice arrives in onDateSet.
     */
    public void canSeePlaybackWrapper() {
        canSeePlayback(mCurrentDevice, new IQueryUserLevel() {
            @Override
            public void onSuccess() {
                FragmentManager fm = MainActivity.this.getSupportFragmentManager();
                DateTimePickerFragment dateTimePickerFragment
                        = DateTimePickerFragment.newInstance(MainActivity.this, -1);
                dateTimePickerFragment.getArguments().putParcelable("device", mCurrentDevice);
                dateTimePickerFragment.show(fm, "time");
            }
        });

    }

    /**
     * Asks the device whether this account may view recordings, and calls the listener only on a
     * non-"0" answer. Failures show a toast and the listener is not called. A progress dialog
     * stays up until either callback runs.
     */
    public void canSeePlayback(final Device device, final IQueryUserLevel listener) {

        try {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            // The key is the lowercase MD5 hex of "user:password:authorize.cgi", so the password
            // itself is not placed in the URL.
            String md5 = md5(device.getUser() + ":" + device.getPassword(this) + ":authorize.cgi");
            // In P2P mode the request goes to the local tunnel endpoint on the mapped HTTP port.
            // Otherwise it goes to the device's own IP and port.
            String url = "http://"
                    + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : device.getIp())
                    + ":"
                    + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : device.getPort())
                    + "/authorize.cgi?key="
                    + md5;
            Request okRequest
                    = new Request.Builder()
                    .url(url)
                    .build();

            showProgressDialog();

            client.newCall(okRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            Toast.makeText(
                                    MainActivity.this,
                                    R.string.dialog_no_network,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }

                @Override
                public void onResponse(final Response response) throws IOException {
                    // The body is read on the OkHttp callback thread. Only the result string is
                    // handed to the UI thread.
                    final String resultStr = response.body().string();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // An exact body of "0" means a guest account, which is refused. Any
                            // other body, including an empty one, counts as permission.
                            if (resultStr.equals("0")) {
                                Toast.makeText(
                                        MainActivity.this,
                                        R.string.guest_account_can_not_see,
                                        Toast.LENGTH_LONG)
                                        .show();

                            } else {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }
                        }
                    });
                }
            });

        } catch (NullPointerException e) {
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            // The home button pops only when more than one entry is on the back stack, so the last
            // one stays.
            case android.R.id.home: {
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getSupportFragmentManager().popBackStack();
                }
                handled = true;
                break;
            }
            case R.id.action_live: {
                clickLive();
                handled = true;
                break;
            }

            case R.id.action_playback: {
                canSeePlaybackWrapper();
                handled = true;
                break;
            }
            case R.id.action_event: {
                clickEventSearch();
                handled = true;
                break;
            }

            // These four actions are handled by whatever fragment is in the container.
            // onPrepareOptionsMenu shows them only when a fragment is present.
            case R.id.action_reorder:
            case R.id.action_reset_order:
            case R.id.action_force4_3:
            case R.id.action_alarm_out: {
                getSupportFragmentManager().findFragmentById(R.id.fragment_container).onOptionsItemSelected(item);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Serves device clicks from the list fragments and the auto-connect path. The channel task
     * reads mCurrentDevice, so it is set first.
     */
    public void deviceSelected(final Device device) {
        serialNumberOfCurrentxVR = null;
        mCurrentDevice = device;
        CommonUtils.executeAsyncTask(new GetChannelInfoTask());
    }

    public void deviceGroupSelected(final DeviceGroup deviceGroup) {
        ManageDevicesFragment2 manageDevicesFragment2 = ManageDevicesFragment2.newInstance(deviceGroup);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, manageDevicesFragment2)
                .commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getGroupId() == R.id.nav_device_list) {
            serialNumberOfCurrentxVR = null;
            // The item's order is used as the index into mDevices, so the drawer must list devices
            // in the same order as that list.
            mCurrentDevice = mDevices.get(item.getOrder());
            CommonUtils.executeAsyncTask(new GetChannelInfoTask());


        } else {
            /**
             * 按下左滑功能
             * */
            switch (item.getItemId()) {
                case R.id.nav_manage: {
                    showDeviceListFragment();
                    break;
                }
                case R.id.nav_add: {
                    Intent intent = new Intent(this, EditDeviceActivity.class);
                    startActivityForResult(intent, REQUEST_ADD_DEVICE);
                    break;
                }
                case R.id.nav_version: {
                    Intent intent = new Intent(this, SettingActivity.class);
                    startActivity(intent);
                    break;
                }

            }

        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results skip this switch and fall through to the REQUEST_ADD_DEVICE
        // branch below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ADD_DEVICE:
                case REQUEST_MANAGE_DEVICE: {
                    // Uses the default constructor, which sets openDrawerOnFinish to true.
                    CommonUtils.executeAsyncTask(new LoadDevicesTask());
                    break;
                }
                case REQUEST_EVENT_LIST: {
                    // Builds a window around the chosen event time by first moving back one
                    // minute, then forward three. An event at 12:00 gives a start of 11:59 and an
                    // end of 12:02.
                    int channelId = data.getIntExtra("channel_id", 1);
                    String endDateTime = data.getStringExtra("date_time");
                    Calendar calendar = CommonUtils.parseSimpleDateTime(endDateTime);
                    calendar.add(Calendar.MINUTE, -1);
                    String startDateTime = CommonUtils.formatSimpleDateTime(calendar);
                    calendar.add(Calendar.MINUTE, 3);
                    endDateTime = CommonUtils.formatSimpleDateTime(calendar);
                    // An existing playback fragment only changes its window. Any other fragment is
                    // replaced by a new playback fragment for the current device.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment != null) {
                        if (fragment instanceof PlaybackFragment) {
                            ((PlaybackFragment) fragment).changeDateTime(channelId, startDateTime, endDateTime);
                        } else {
                            PlaybackFragment playbackFragment = PlaybackFragment.newInstance(
                                    mCurrentDevice, mChannels, channelId, startDateTime, endDateTime);
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .remove(fragment)
                                    .replace(R.id.fragment_container, playbackFragment)
                                    .commit();
                            postInvalidateOptionsMenu();
                        }
                    }
                    break;
                }
            }
        } else if (requestCode == REQUEST_ADD_DEVICE) {
            if (mDevices.isEmpty()) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if (fragment instanceof NoDeviceFragment) {

                } else {

                }
            }
        }
    }

    /**
     * Switches to mCurrentDevice. Before it starts, the shown stream is released. In the
     * background it builds the connection, parses the channel list and tests the push playback
     * window. Afterwards it shows the matching fragment. A failure at any step leaves mChannels
     * empty, which onPostExecute reports with a toast. The result is always null and is not read.
     */
    private class GetChannelInfoTask extends AsyncTask<Object, Object, Boolean> {
        private boolean copyFromPushNotification;
        private boolean isTryAgainLater = false;

        @Override
        protected void onPreExecute() {
            NativeCalls.disableCachedPictures();
            MainActivity.this.showProgressDialog();
            // Releases the current fragment's player on the UI thread before the device connection
            // is replaced.
            Fragment f = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (f instanceof VideoFragment) {
                ((VideoFragment) f).release();
            } else if (f instanceof PlaybackFragment) {
                ((PlaybackFragment) f).release();
            }
        }

        @Override
        protected Boolean doInBackground(Object... objects) {
            try {
                // Waits 2 seconds before connecting. An interruption only ends the wait early.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Activity activity = MainActivity.this;

            Device device = mCurrentDevice;
            // Copies the push flag and then clears it, so later runs of this task for other
            // devices behave as normal selections.
            copyFromPushNotification = mFromPushNotification;
            mFromPushNotification = false;

            // Clears the channel data, the playback dates and the titles, so a failure below
            // cannot leave the previous device's data on screen.
            mHasPlaybackDataDateSet.clear();
            mChannels.clear();
            mCameraTitles = null;
            String host;
            // P2P mode is a global setting on TUTK_p2p. Every later URL builder in this class
            // reads it to pick the local tunnel or the direct address.
            TUTK_p2p.getInstance().setIsInP2pMode(device.isTUTK());
            if (device.isTUTK()) {
                // For P2P devices, the IP field holds the tunnel UID, and the stored HTTP and RTSP
                // ports are the ones mapped through the tunnel.
                String UID = device.getIp();
                int httpPort = device.getPort();
                int rtspPort = device.getRtspPort();

                final int ret = TUTK_p2p.getInstance().StartTunnel(UID, httpPort, rtspPort);
                // Any negative result ends the task with no channels. Only ERROR_BUSY makes
                // onPostExecute show the busy message instead of the generic one.
                if (ret < 0) {
                    if (ret == TUTK_p2p.ERROR_BUSY) {
                        isTryAgainLater = true;
                    }
                    return null;
                }
            } else {
                try {
                    String url = "http://" + device.getIp();
                    // InetAddress.toString gives "hostname/address", so only the text after the
                    // slash is kept. For example, "name/a.b.c.d" becomes "a.b.c.d".
                    String temp = InetAddress.getByName(new URL(url).getHost()).toString();
                    String IP = temp.substring(temp.indexOf("/") + 1, temp.length());

                    /*
                    IP欄有自動fill 且使用a record的domain work, 強制設定IP
                     */
                    mCurrentDevice.setmIp_after_dns_lookup(IP);
                    new Helper(MainActivity.this).updateDevice(mCurrentDevice);
                } catch (UnknownHostException e) {

                    // When DNS fails but an earlier lookup stored an address, the device at that
                    // address is used only if its serial number matches the stored one. A
                    // mismatch, or a null on either side, ends the task.
                    if (mCurrentDevice.getmIp_after_dns_lookup() != null) {
                        String newSN = getSerialNumber(device.getmIp_after_dns_lookup(), device.getPort());

                        if (newSN == null
                                || mCurrentDevice.getmSerialNumber() == null
                                || !newSN.equals(mCurrentDevice.getmSerialNumber())) {
                            //wrong IP/Device
                            return null;
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

                // A resolved address saved in the database is preferred over the configured host.
                String strUseIpIfExistInDatabase = device.getmIp_after_dns_lookup();
                if (strUseIpIfExistInDatabase == null)
                    strUseIpIfExistInDatabase = device.getIp();


                String url = "http://"
                        + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : strUseIpIfExistInDatabase)
                        + ":"
                        + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : device.getPort())
                        + "/device_info.xml";
                Request okRequest
                        = new Request.Builder()
                        .url(url)
                        .build();
                LogUtils.critical(TAG, "Send device info request: ", url);
                Response okResponse = client.newCall(okRequest).execute();
                int httpStatusCode = okResponse.code();
                String bodyString = okResponse.body().string();

                LogUtils.d(TAG, "status: ", httpStatusCode);
                LogUtils.critical(TAG, "response: ", bodyString);

                // Channels, serial number and model are taken only from a 200 reply with a body.
                // Other replies leave mChannels empty, so the device counts as unavailable.
                if (httpStatusCode == 200 && !TextUtils.isEmpty(bodyString)) {
                    parseChannelInfo(bodyString);
                    device.setChannelCount(mChannels.size());
                    /**
                     * 若從DVR/NVR取得的SN不為null,則將其改變
                     * */
                    if (serialNumberOfCurrentxVR != null) {
                        device.setmSerialNumber(serialNumberOfCurrentxVR);
                    }
                    // Saves the channel count and any newly read serial number to the local
                    // database.
                    new Helper(activity).updateDevice(device);
                }
            } catch (IOException | IndexOutOfBoundsException e) {
                LogUtils.e(TAG, e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e("MainActivity", e.toString());
            }
            try {
                // The title request is queued asynchronously, so titles may arrive after
                // onPostExecute has built the fragments.
                getCameraTitles();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // Reset on every run, so that a push playback decision from an earlier run cannot
            // carry over.
            mPushNotificationPlaybackHasData = false;
            if (copyFromPushNotification) {
                Calendar c = Calendar.getInstance();
                // The window starts PUSH_NOTIFICATION_PLAYBACK_REWIND before the event and lasts
                // three minutes from that start.
                c.setTime(new Date(mPushNotificationPlaybackUTC - PUSH_NOTIFICATION_PLAYBACK_REWIND));
                String startDateTime = CommonUtils.formatSimpleDateTime(c);
                c.add(Calendar.MINUTE, 3);
                String endDateTime = CommonUtils.formatSimpleDateTime(c);
                host = TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : device.getIp();
                int rtspPort = TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedRtspPort() : device.getRtspPort();
                // The channel id is 1-based and is passed to formatTwoDigitNumber as a 0-based
                // index. Channel 1 therefore gives index 0.
                String dataSource = "rtsp://"
                        + host
                        + ":"
                        + rtspPort
                        + "/ch"
                        + CommonUtils.formatTwoDigitNumber(mTargetChannelId - 1)
                        + "/1/"
                        + startDateTime
                        + "-"
                        + endDateTime
                        + ".3gp";
                // A successful test connection to this recording window lets onPostExecute open
                // playback. Otherwise it falls back to live view.
                mPushNotificationPlaybackHasData = NativeCalls.testConnection(
                        dataSource, device.getUser(), device.getPassword(mContext));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean skipRegister) {
            // Skipped while the activity is finishing, so no fragment transactions run on a
            // closing activity.
            if (!isFinishing()) {
                MainActivity.this.dismissProgressDialog();
                if (!mChannels.isEmpty()) {
                    // A device with channels is still refused unless its parsed model name
                    // contains "EX-".
                    if (mModel_name == null || !mModel_name.contains("EX-")) {
                        Toast.makeText(MainActivity.this, "無法連線此DVR/NVR機種", Toast.LENGTH_SHORT).show();
                    } else {
                        Device device = mCurrentDevice;

                        ActionBar actionBar = MainActivity.this.getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setTitle(device.getName());
                        }
                        Fragment fragment
                                = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                        // Playback opens only for a push launch whose window had data. All other
                        // cases go to live view on the target or default channel.
                        if (copyFromPushNotification && mPushNotificationPlaybackHasData) {
                            Fragment playbackFragment;
                            long millis = mPushNotificationPlaybackUTC - PUSH_NOTIFICATION_PLAYBACK_REWIND;
                            playbackFragment = PlaybackFragment.newInstance(mCurrentDevice, mChannels, mTargetChannelId, millis, true);
                            MainActivity.this.getSupportFragmentManager()
                                    .beginTransaction()
                                    .remove(fragment)
                                    .replace(R.id.fragment_container, playbackFragment)
                                    .commit();
                            postInvalidateOptionsMenu();
                        } else {
                            if (fragment != null) {
                                // An existing live fragment is given the new device and keeps its
                                // view, instead of being replaced.
                                if (fragment instanceof VideoFragment) {
                                    if (copyFromPushNotification) {
                                        ((VideoFragment) fragment).changeDevice(device, mChannels, mTargetChannelId);
                                    } else {
                                        ((VideoFragment) fragment).changeDevice(device, mChannels);
                                    }
                                } else {
                                    Fragment videoFragment;
                                    if (copyFromPushNotification) {
                                        videoFragment = VideoFragment.newInstance(device, mChannels, mTargetChannelId, true);
                                    } else {
                                        videoFragment = VideoFragment.newInstance(device, mChannels);
                                    }
                                    MainActivity.this.getSupportFragmentManager()
                                            .beginTransaction()
                                            .remove(fragment)
                                            .replace(R.id.fragment_container, videoFragment)
                                            .commit();
                                    postInvalidateOptionsMenu();
                                }
                            } else {
                                Fragment videoFragment;
                                if (copyFromPushNotification) {
                                    videoFragment = VideoFragment.newInstance(device, mChannels, mTargetChannelId, true);
                                } else {
                                    videoFragment = VideoFragment.newInstance(device, mChannels);
                                }
                                MainActivity.this.getSupportFragmentManager()
                                        .beginTransaction()
                                        .add(R.id.fragment_container, videoFragment)
                                        .commit();
                                postInvalidateOptionsMenu();
                            }
                        }
                    }


                } else {
                    // Only a busy tunnel sets this flag. Every other failure shows the generic
                    // device-info message.
                    if (isTryAgainLater) {
                        Toast.makeText(MainActivity.this, "忙碌中,請稍後再試！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(MainActivity.this, R.string.toast_device_info_unavailable, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        }
    }

    /**
     * Reloads the device list from the database. It schedules push registration when needed,
     * matches the notification target, and opens the add-device screen when the list is empty.
     */
    private class LoadDevicesTask extends AsyncTask<Object, Object, ArrayList<Device>> {
        private boolean openDrawerOnFinish;

        /**
         * Used after returning from device editing.
         */
        public LoadDevicesTask() {
            openDrawerOnFinish = true;
        }

        public LoadDevicesTask(boolean openDrawer) {
            this.openDrawerOnFinish = openDrawer;
        }

        @Override
        protected ArrayList<Device> doInBackground(Object... params) {
            return new Helper(MainActivity.this).getDevices();
        }

        @Override
        protected void onPostExecute(ArrayList<Device> devices) {
            if (!isFinishing()) {
                // The list is cleared even when the query returns null, so an empty result clears
                // the shown devices.
                mDevices.clear();
                if (devices != null && !devices.isEmpty()) {
                    boolean hasToRegisterPush = false;
                    mDevices.addAll(devices);
                    int count = devices.size();
                    for (int i = 0; i < count; ++i) {
                        Device device = devices.get(i);
                        // A single device that has push enabled but is not yet registered is
                        // enough to schedule registration once for all.
                        if (device.isPushEnabled() && !device.isPushRegistered()) {
                            hasToRegisterPush = true;
                        }

                        // Matches by id against the freshly loaded objects, so mCurrentDevice
                        // refers to the database copy rather than the parcel from the intent.
                        if (mTargetDevice != null && mTargetDevice.getId() == device.getId()) {
                            mCurrentDevice = device;
                        }
                    }

                    if (hasToRegisterPush) {
                        RegistrationIntentService.schedule(MainActivity.this, 10000);
                    }
                    if (!mFromPushNotification && openDrawerOnFinish) {
                    }
                } else {
                    // An empty or null device list sends the user straight to adding a device.
                    Intent intent = new Intent(MainActivity.this, EditDeviceActivity.class);
                    startActivityForResult(intent, REQUEST_ADD_DEVICE);
                }
            }
        }
    }

    @Override
    public void onDateSet(int code, int year, int monthOfYear, int day, int hour, int min) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear - 1, day, hour, min, 0);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // An open playback fragment only seeks. Otherwise a new playback fragment is created only
        // when a device is selected, starting from the live view's first visible channel or from
        // channel 1.
        if (fragment instanceof PlaybackFragment) {
            ((PlaybackFragment) fragment).changeDateTime(calendar.getTimeInMillis());
        } else if (mCurrentDevice != null) {
            int targetChannelId = 1;
            if (fragment instanceof VideoFragment) {
                targetChannelId = ((VideoFragment) fragment).getCurrentFirstChannelId();
            }
            PlaybackFragment playbackFragment = PlaybackFragment.newInstance(
                    mCurrentDevice, mChannels, targetChannelId, calendar.getTimeInMillis(), false);
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .replace(R.id.fragment_container, playbackFragment)
                    .commit();
            postInvalidateOptionsMenu();
        }
    }

    /**
     * Debounces menu refreshes. Calls within 500 ms collapse into one, which runs after the queued
     * fragment commit.
     */
    private void postInvalidateOptionsMenu() {
        mHandler.removeCallbacks(mInvalidateOptionsMenuRunnable);
        mHandler.postDelayed(mInvalidateOptionsMenuRunnable, 500);
    }

    private Runnable mInvalidateOptionsMenuRunnable = new Runnable() {
        @Override
        public void run() {
            invalidateOptionsMenu();
        }
    };

    @Override
    public void onPositiveButtonClick(int requestId) {
        if (requestId == DIALOG_REQUEST_AUTHORIZATION_FAILED) {
            mAuthorizationFailedDialog = null;
            mShowingAuthorizationFailedDialog = false;
        }
    }

    @Override
    public void onNegativeButtonClick(int requestId) {
    }

    @Override
    public void onNeutralButtonClick(int requestId) {
    }

    @Override
    public void onCancel(int requestId) {
        if (requestId == DIALOG_REQUEST_OPEN_DEVICE) {
            mFromPushNotification = false;
            mTargetDevice = null;
        } else if (requestId == DIALOG_REQUEST_AUTHORIZATION_FAILED) {
            mAuthorizationFailedDialog = null;
            mShowingAuthorizationFailedDialog = false;
        }
    }

    /**
     * Shows nothing while a previous authorization dialog is still tracked, so repeated failures
     * produce one dialog.
     */
    public void showAuthorizationFailedDialog() {
        if (mAuthorizationFailedDialog == null
                && !mShowingAuthorizationFailedDialog) {
            mShowingAuthorizationFailedDialog = true;
            mAuthorizationFailedDialog = CommonDialogFragment.getInstance(DIALOG_REQUEST_AUTHORIZATION_FAILED,
                    R.string.dialog_authorization_failed,
                    android.R.string.ok,
                    0,
                    true);
            mAuthorizationFailedDialog.show(getSupportFragmentManager(), "authorization");
        }
    }

    /**
     * Builds the message from the channel label. A new dialog is shown on each call, without a
     * duplicate guard.
     */
    public void showConnectionFailedDialog(final int channelId) {
        CommonDialogFragment fragment = CommonDialogFragment.getInstance(DIALOG_REQUEST_CONNECTION_FAILED,
                0,
                getString(R.string.dialog_connection_failed,
                        getString(R.string.event_channel, channelId)),
                android.R.string.ok,
                0,
                0,
                true);
        fragment.show(getSupportFragmentManager(), "connection");
    }

    /**
     * Appends channels to mChannels, and does not clear it first. A CH_INFO start tag creates a
     * Channel, its child elements fill it, and the CH_INFO end tag adds it. Any exception stops
     * the parse but keeps the channels already added.
     */
    private void parseChannelInfo(String response) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();
            // Stays null until the first CH_INFO, so ID, TYPE, URI and PTZ elements before it are
            // ignored.
            Channel channel = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    String tag = xpp.getName();

                    switch (tag) {
                        case SerialNumber_TAG:
                            serialNumberOfCurrentxVR = xpp.nextText();
                            break;

                        case ALMOUT_NUM_TAG:
                            // A non-numeric value throws and ends the whole parse through the
                            // catch below.
                            alarmout_num=Integer.parseInt(xpp.nextText());
                            break;

                        case MODEL_NAME_TAG:
                            mModel_name = xpp.nextText();
                            break;

                        case CHANNEL_INFO_TAG:
                            channel = new Channel();
                            break;
                        case CHANNEL_ID_TAG:
                            if (channel != null) {
                                channel.setId(Integer.parseInt(xpp.nextText()));
                                LogUtils.critical(TAG, "id: ", channel.getId());
                            }
                            break;
                        case CHANNEL_TYPE_TAG:
                            if (channel != null) {
                                channel.setType(xpp.nextText());
                                LogUtils.critical(TAG, "type: ", channel.getType());
                            }
                            break;
                        case CHANNEL_STREAM_TAG:
                            if (channel != null) {
                                String uri = xpp.nextText();
                                // A channel can collect several stream URIs, one for each URI
                                // element.
                                channel.addStreamUri(uri);
                                LogUtils.critical(TAG, "uri: ", uri);
                            }
                            break;
                        case CHANNEL_PTZ_TAG:
                            if (channel != null) {
                                channel.setSupportPtz(CHANNEL_PTZ_VALUE_POSITIVE.equals(xpp.nextText()));
                                LogUtils.critical(TAG, "ptx: ", channel.supportPtz());
                            }
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tag = xpp.getName();
                    // The channel is added when CH_INFO closes, so a document that ends before
                    // that closing tag drops the last channel.
                    if (CHANNEL_INFO_TAG.equals(tag)) {
                        mChannels.add(channel);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        LogUtils.d(TAG, "channel count: ", mChannels.size());
    }

    /**
     * Reads only the serial number, into the shared field, and stops at the first SN element.
     * Errors are logged and leave the field unchanged.
     */
    private void parseSerialNumber(String response) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(response));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    String tag = xpp.getName();

                    switch (tag) {
                        case SerialNumber_TAG:
                            serialNumberOfCurrentxVR = xpp.nextText();
                            return;
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Connect timeout in milliseconds for every OkHttp client in this class.
     */
    private static final int DEFAULT_TIMEOUT = 15000;

    /**
     * 在IP/網域欄輸入的IP/網域指向設備與原DVR/NVR設備SN碼不同
     * 透過GET device_info 取得DVR/NVR 此IP/網域的SN碼後取回
     */

    private String getSerialNumber(String ip, int port) {
        // Returns null on a non-200 reply, an empty body or an I/O error. The value comes from the
        // shared field after parsing, so a reply without an SN element yields whatever that field
        // held before.
        String serialNumberBySCGI = null;

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        // Even in this check of a stored address, P2P mode sends the request to the local tunnel
        // instead of the given ip and port.
        String url = "http://"
                + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : ip)
                + ":"
                + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : port)
                + "/device_info.xml";
        Request okRequest
                = new Request.Builder()
                .url(url)
                .build();
        try {

            Response okResponse = client.newCall(okRequest).execute();
            int httpStatusCode = okResponse.code();
            String bodyString = okResponse.body().string();

            if (httpStatusCode == 200 && !TextUtils.isEmpty(bodyString)) {
                parseSerialNumber(bodyString);
                serialNumberBySCGI = serialNumberOfCurrentxVR;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return serialNumberBySCGI;
    }


    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes, 32 characters for the 16-byte digest. On
     * an exception it returns whatever hex was built so far.
     */
    public static String md5(String string) {
        StringBuilder hex = new StringBuilder();
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hash = messageDigest.digest(string.getBytes("UTF-8"));

            for (byte b : hash) {
                // ToHexString omits leading zeros, so values below 0x10 are padded. For example,
                // 0x0A becomes "0a", and -1 masked to 0xFF becomes "ff".
                if ((b & 0xFF) < 0x10) {
                    hex.append("0");
                }
                hex.append(Integer.toHexString(b & 0xFF));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return hex.toString();
    }

    /**
     * Queries the Image parameter group with basic authentication, and fills mCameraTitles from
     * the plain-text answer when it arrives. Failures leave mCameraTitles null, as it was cleared
     * by GetChannelInfoTask.
     */
    private void getCameraTitles() throws UnsupportedEncodingException {

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
        String url = "http://"
                + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mCurrentDevice.getIp())
                + ":"
                + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mCurrentDevice.getPort())
                + "/param.cgi?action="
                + "list"
                + "&group=Image";


        // Basic auth sends base64 of "user:password" without line wrapping, since a wrapped value
        // would break the header.
        String authorizationHeaderValue = "Basic "
                + Base64.encodeToString((mCurrentDevice.getUser()
                + ":"
                + mCurrentDevice.getPassword(this))
                .getBytes("UTF-8"), Base64.NO_WRAP);

        Request okRequest
                = new Request.Builder()
                .url(url)
                .addHeader("AUTHORIZATION", authorizationHeaderValue)
                .build();

        // The request is queued, not executed, so this method returns before any titles exist,
        // even though it is called from a background thread.
        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The answer is read on the OkHttp thread, and mCameraTitles is assigned from here
                // without switching to the UI thread.
                final String newStr = response.body().string();
/**
 * 有些世界的camera無法再app下更改名字,
 * 這時camera title會為空
 *
 * 為防止index out of boundary
 * 便從response解析每站camera的有無
 */
                ArrayList<String> tempList = new ArrayList<String>();
                // The index is the 0-based position in mChannels, not the channel id. The first
                // channel maps to "Image.I0".
                for (int i = 0; i < mChannels.size(); i++) {
                    String strEnable = "Image.I" + i + ".Enable=";
                    String strTitle = "Image.I" + i + ".Title=";
                    if (!newStr.contains(strEnable) || !newStr.contains(strTitle)) {
                        // No entry for this channel (e.g. an error page): it keeps its default label.
                        tempList.add(null);
                    } else if (newStr.split(strEnable)[1].split("\n")[0].equals("0")) {
                        // A disabled channel is recorded as an empty title, which is distinct from
                        // the null used for a missing entry.
                        tempList.add("");
                    } else {
                        // Takes the text after the "Title=" key up to the next newline. For
                        // example, "Image.I0.Title=Door\n" gives "Door".
                        String title = newStr.split(strTitle)[1].split("\n")[0];
                        tempList.add(title);
                    }
                }
                // The list is built first and published in one assignment, so readers see either
                // the old value or the complete list.
                mCameraTitles = tempList;
            }
        });

    }
    /**
     * Returns 0 until a device_info.xml containing ALMOUT_NUM has been parsed.
     */
    public int getAlarmout_num(){
        return alarmout_num;
    }
}
