/*
 * Adds a new device record, or edits or deletes the one passed in the "device" extra, depending on
 * whether that extra is present. Saving validates the form and copies it into a working copy of
 * the device. A chain of background tasks then runs: GetDeviceInfoTask asks the device over HTTP,
 * either directly or through a peer-to-peer tunnel, for its channel count and MAC, and decides
 * whether an existing push registration can be kept. It then hands off to RegisterPushTask or
 * CompleteEditTask, and the latter stores the record through Helper and returns it as the activity
 * result. Dialog callbacks, keyed by request id, resume or stop that chain, while deletion
 * unregisters push and then removes the record.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.fragment.CommonDialogFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.GcmUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import uoi.android.dvr.R;

public class EditDeviceActivity extends BaseActivity implements CommonDialogFragment.ActionListener {

    /**
     * Request ids passed to CommonDialogFragment; the same id comes back in the button and cancel
     * callbacks, which use it to decide what to do.
     */
    private static final int DIALOG_REQUEST_ID_PUSH_DISABLED = 1;
    private static final int DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED = 2;
    private static final int DIALOG_REQUEST_CONFIRM_DELETE = 3;

    private static final String TAG = EditDeviceActivity.class.getSimpleName();
    /**
     * Set only when no "device" extra was supplied; it chooses addDevice over updateDevice, hides
     * the delete menu item and changes how a failed MAC query is stored.
     */
    private boolean mIsAdding;
    /**
     * The device as received, left unchanged so GetDeviceInfoTask can compare its MAC and push
     * state with the edited copy, and so that deletion and unregistration act on the stored
     * record.
     */
    private Device mOriginalDevice;
    /**
     * Working copy that the form and every background task write into; building it with the copy
     * constructor means cancelling leaves mOriginalDevice untouched.
     */
    private Device mDevice;

    private EditText mEditTextDeviceName;
    private EditText mEditTextDeviceIp;
    private EditText mEditTextPort;
    private EditText mEditTextRtspPort;
    private EditText mEditTextUser;
    private EditText mEditTextPassword;
    private SwitchCompat mSwitchSecondaryStream;
    private SwitchCompat mSwitchButtonPush;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, which is why this runs ahead of
        // everything else in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);


        // A missing extra means the screen is adding a device rather than editing one.
        mOriginalDevice = getIntent().getParcelableExtra("device");
        if (mOriginalDevice == null) {
            setContentView(R.layout.activity_add_device);
            setTheme(R.style.AppTheme_CustomActionBar);
            mIsAdding = true;
        } else {
            setContentView(R.layout.activity_add_device);
            setTheme(R.style.AppTheme_CustomActionBar);

        }
        // findViews reads mIsAdding and mOriginalDevice to set the title, so it must run after
        // both are set.
        findViews();

        if (mIsAdding) {
            mDevice = new Device();
        } else {
            mDevice = new Device(mOriginalDevice);
            populateFields();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Delete is only offered when editing, since a new device has no stored record yet.
        if (!mIsAdding) {
            getMenuInflater().inflate(R.menu.edit_device, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Up navigation cancels without saving, so mDevice is thrown away.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;

            // Only asks for confirmation; the deletion itself runs from onPositiveButtonClick.
            case R.id.action_delete:
                CommonDialogFragment
                        .getInstance(DIALOG_REQUEST_CONFIRM_DELETE, R.string.dialog_confirm_delete_device, android.R.string.ok, android.R.string.cancel, true)
                        .show(getSupportFragmentManager(), CommonDialogFragment.getFragmentTAG());
                handled = true;
                break;

            default:
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void findViews() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        if (mIsAdding) {
            tvTitle.setText(R.string.text_add_device);
        } else {
            tvTitle.setText(mOriginalDevice.getName());
        }


        mEditTextDeviceName = (EditText) findViewById(R.id.edit_device_name);
        mEditTextDeviceIp = (EditText) findViewById(R.id.edit_device_ip);
        mEditTextPort = (EditText) findViewById(R.id.edit_port);
        mEditTextRtspPort = (EditText) findViewById(R.id.edit_rtsp_port);
        mEditTextUser = (EditText) findViewById(R.id.edit_user);
        mEditTextPassword = (EditText) findViewById(R.id.edit_password);
        mSwitchSecondaryStream = (SwitchCompat) findViewById(R.id.switch_secondary_stream);
        mSwitchButtonPush = (SwitchCompat) findViewById(R.id.switch_push);


        // Save action: copies the form into mDevice and starts the background chain that ends in
        // CompleteEditTask or a push dialog.
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validateInput()) {

                    mDevice.setName(getText(mEditTextDeviceName));

                    //Remove mIp_after_dns_lookup when device's IP changed
                    if (!getText(mEditTextDeviceIp).equals(mDevice.getIp())) {
                        mDevice.setmIp_after_dns_lookup(null);
                    }
                    //Store the entered host with leading zeros removed from IPv4 segments
                    String strHost = getText(mEditTextDeviceIp);
                    strHost = removeLeadingZero(strHost);
                    mDevice.setIp(strHost);

                    mDevice.setPort(Integer.valueOf(getText(mEditTextPort)));
                    mDevice.setRtspPort(Integer.valueOf(getText(mEditTextRtspPort)));
                    mDevice.setUser(getText(mEditTextUser));
                    mDevice.setPassword(EditDeviceActivity.this, getText(mEditTextPassword));
                    mDevice.setStreamType(mSwitchSecondaryStream.isChecked() ? Device.STREAM_TYPE_SECONDARY : Device.STREAM_TYPE_PRIMARY);

                    // Turning push off also clears the registered flag, so the later steps treat
                    // the device as having no registration.
                    boolean pushEnabled = mSwitchButtonPush.isChecked();
                    mDevice.setPushEnabled(pushEnabled);
                    if (!pushEnabled) {
                        mDevice.setPushRegistered(false);
                    }

                    // The progress dialog shown by this task stays up until CompleteEditTask
                    // finishes or the user dismisses a push dialog.
                    CommonUtils.executeAsyncTask(new GetDeviceInfoTask());
                }
            }
        });

        findViewById(R.id.buttonScanQrCode).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the barcode scanner; the scanned text arrives in onActivityResult.
                new IntentIntegrator(EditDeviceActivity.this).initiateScan();

            }
        });


        findViewById(R.id.button_device_list).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // CLEAR_TOP brings back an existing MainActivity and finishes the screens above
                // it, leaving without saving.
                Intent intent = new Intent(EditDeviceActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });

        findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same confirmation as the menu delete action, which leads to
                // UnregisterPushToFinishTask.
                CommonDialogFragment
                        .getInstance(DIALOG_REQUEST_CONFIRM_DELETE, R.string.dialog_confirm_delete_device, android.R.string.ok, android.R.string.cancel, true)
                        .show(getSupportFragmentManager(), CommonDialogFragment.getFragmentTAG());

            }
        });

        findViewById(R.id.button_system_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(EditDeviceActivity.this, SettingActivity.class);
                startActivity(intent);

            }
        });



    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those are passed on to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "QR Code scanner cancelled", Toast.LENGTH_LONG).show();
            } else {
                // The scanned contents fill the address field, which for P2P devices holds the UID
                // used to start the tunnel.
                mEditTextDeviceIp.setText(scanResult.getContents());

            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Called only when editing, after findViews, to show mDevice's current values.
     */
    private void populateFields() {
        setText(mEditTextDeviceName, mDevice.getName());
        setText(mEditTextDeviceIp, mDevice.getIp());
        setText(mEditTextPort, String.valueOf(mDevice.getPort()));
        setText(mEditTextRtspPort, String.valueOf(mDevice.getRtspPort()));
        setText(mEditTextUser, mDevice.getUser());
        setText(mEditTextPassword, mDevice.getPassword(this));

        mSwitchSecondaryStream.setChecked(mDevice.isSecondaryStream());
        mSwitchButtonPush.setChecked(mDevice.isPushEnabled());

    }

    /**
     * Checks the fields in a fixed order and stops at the first empty one, so only one error shows
     * at a time; the address is checked only once all the others pass.
     */
    private boolean validateInput() {
        boolean valid = true;

        if (TextUtils.isEmpty(getText(mEditTextDeviceName))) {
            valid = false;
            mEditTextDeviceName.setError(getString(R.string.error_empty_name));
        } else if (TextUtils.isEmpty(getText(mEditTextPort))) {
            valid = false;
            mEditTextPort.setError(getString(R.string.error_empty_port));
        } else if (TextUtils.isEmpty(getText(mEditTextRtspPort))) {
            valid = false;
            mEditTextRtspPort.setError(getString(R.string.error_empty_rtsp_port));
        } else if (TextUtils.isEmpty(getText(mEditTextUser))) {
            valid = false;
            mEditTextUser.setError(getString(R.string.error_empty_user));
        } else if (TextUtils.isEmpty(getText(mEditTextPassword))) {
            valid = false;
            mEditTextPassword.setError(getString(R.string.error_empty_password));
        }

        if (valid) {
            CharSequence ip = getText(mEditTextDeviceIp);
            if (TextUtils.isEmpty(ip)) {
                valid = false;
                mEditTextDeviceIp.setError(getString(R.string.error_wrong_ip));
            }
        }

        return valid;
    }

    /**
     * Returns null only when the field itself is null; otherwise returns the text, possibly empty.
     */
    private String getText(EditText field) {
        String text = null;
        if (field != null) {
            text = field.getText().toString();
        }
        return text;
    }

    private void setText(EditText field, String value) {
        if (field != null) {
            field.setText(value);
        }
    }

    @Override
    public void onPositiveButtonClick(int requestId) {
        // OK on the push-unsupported or registration-failed dialog saves the device anyway, with
        // push turned off in both the record and the switch.
        switch (requestId) {
            case DIALOG_REQUEST_ID_PUSH_DISABLED:
            case DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED:
                mDevice.setPushEnabled(false);
                mDevice.setPushRegistered(false);
                mSwitchButtonPush.setChecked(false);
                CommonUtils.executeAsyncTask(new CompleteEditTask());
                break;
            case DIALOG_REQUEST_CONFIRM_DELETE:
                CommonUtils.executeAsyncTask(new UnregisterPushToFinishTask());
                break;
        }
    }

    @Override
    public void onNegativeButtonClick(int requestId) {
        // Declining keeps the form open for changes; only the progress dialog left from
        // GetDeviceInfoTask is closed.
        switch (requestId) {
            case DIALOG_REQUEST_ID_PUSH_DISABLED:
            case DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED:
                dismissProgressDialog();
                break;
        }
    }

    @Override
    public void onNeutralButtonClick(int requestId) {

    }

    @Override
    public void onCancel(int requestId) {
        switch (requestId) {
            case DIALOG_REQUEST_ID_PUSH_DISABLED:
            case DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED:
                dismissProgressDialog();
                break;
        }
    }

    /**
     * Returns true to skip a new push registration, false to try one, and null when the P2P tunnel
     * cannot start; mac holds the query result for onPostExecute.
     */
    private class GetDeviceInfoTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Connect timeout in milliseconds, 5 seconds.
         */
        private static final int DEFAULT_TIMEOUT = 5 * 1000;
        private static final String CHANNEL_COUNT_TAG = "TOTAL_CHANNEL";
        private String mac;

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean skipPushRegister = false;
            Activity activity = EditDeviceActivity.this;

            try {
                // The P2P mode flag must be set before the URLs are built, because both of them
                // read isInP2pMode.
                TUTK_p2p.getInstance().setIsInP2pMode(mDevice.isTUTK());
                if (mDevice.isTUTK()) {
                    // With no internet, returns true before any request is sent, so the device is
                    // saved without fresh info, a MAC or push registration.
                    if (!isInternetAvailable()) {
                        return true;
                    }
                    // For P2P devices the address field holds the tunnel UID, not an IP.
                    String UID = mDevice.getIp();
                    int httpPort = mDevice.getPort();
                    int rtspPort = mDevice.getRtspPort();
                    int result = TUTK_p2p.getInstance().StartTunnel(UID, httpPort, rtspPort);
                    if (result < 0) {
                        // A null result is treated like a skip in onPostExecute, so the device is
                        // still saved.
                        return (null);
                    }
                }

                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

                // In P2P mode, requests go to the local end of the tunnel at its mapped HTTP port
                // instead of the device address.
                String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp()) +
                        ":" + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort()) +
                        "/device_info.xml";
                Request okRequest = new Request.Builder()
                        .url(url)
                        .build();
                LogUtils.critical(TAG, "Send device info request: ", url);
                Response okResponse = client.newCall(okRequest).execute();
                int httpStatusCode = okResponse.code();
                String bodyString = okResponse.body().string();
                LogUtils.d(TAG, "status: ", httpStatusCode);
                LogUtils.critical(TAG, "response: ", bodyString);

                // The channel count changes only on a 200 response with a body; otherwise the
                // previous value stays.
                if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                    if (!TextUtils.isEmpty(bodyString)) {
                        int count = parseChannelCount(bodyString);
                        mDevice.setChannelCount(count);
                    }
                }

                url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp()) +
                        ":" + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort()) +
                        "/param.cgi?action=list&group=Network";

                // Basic authentication over "user:password" in UTF-8; NO_WRAP keeps the encoded
                // value on one line, as a header requires.
                String authorizationHeaderValue = "Basic " + Base64.encodeToString((mDevice.getUser() + ":" + mDevice.getPassword(activity)).getBytes("UTF-8"), Base64.NO_WRAP);
                okRequest = new Request.Builder()
                        .url(url)
                        .addHeader("AUTHORIZATION", authorizationHeaderValue)
                        .build();

                LogUtils.critical(TAG, "Send mac request: ", url);
                okResponse = client.newCall(okRequest).execute();
                httpStatusCode = okResponse.code();
                bodyString = okResponse.body().string();
                LogUtils.d(TAG, "status: ", httpStatusCode);
                LogUtils.critical(TAG, "response: ", bodyString);

                // A 200 response is sorted into no-network, bad-request or a parsed MAC; any other
                // status counts as no network.
                if (httpStatusCode == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(bodyString)) {
                    if (Device.MAC_DEVICE_NO_NETWORK.equals(bodyString)) {
                        mac = Device.MAC_DEVICE_NO_NETWORK;
                    } else if (bodyString.contains("400")) {
                        mac = Device.MAC_BAD_REQUEST;
                    } else {
                        mac = parseMac(bodyString);
                    }
                } else {
                    mac = Device.MAC_DEVICE_NO_NETWORK;
                }
            } catch (IOException | IndexOutOfBoundsException e) {
                LogUtils.e(TAG, e.getMessage(), e);
                // This also catches parseMac's IndexOutOfBoundsException when the body has no
                // "MACAddress=", so that case is stored as no network.
                mac = Device.MAC_DEVICE_NO_NETWORK;
            }

            // A placeholder for a failed query keeps an edited device's stored MAC.
            if (mIsAdding || !Device.MAC_DEVICE_NO_NETWORK.equals(mac) && !Device.MAC_BAD_REQUEST.equals(mac)) {
                mDevice.setMac(mac);
            }

            // Only an edited device can carry an earlier registration that needs keeping or
            // removing.
            if (!mIsAdding) {
                if (mOriginalDevice.isPushRegistered()) {
                    // The old registration is kept only if the MAC is unchanged and push is still
                    // on; otherwise it is unregistered, and a new one is attempted later if push
                    // is on.
                    if (mDevice.getMac().equals(mOriginalDevice.getMac()) && mDevice.isPushEnabled()) {
                        // Use previous push registration
                        skipPushRegister = true;
                        mDevice.setPushRegistered(true);
                    } else {
                        // unregister previous push registration
                        LogUtils.critical(TAG, "Unregister push");
                        GcmUtils.unregister(activity, mOriginalDevice);
                    }
                }
            }
            return skipPushRegister;
        }

        @Override
        protected void onPostExecute(Boolean skipPushRegister) {
            if (isFinishing()) {
                return;
            }

            // The null tunnel-failure result also takes this branch, saving without a new
            // registration.
            if (skipPushRegister == null || skipPushRegister || !mDevice.isPushEnabled()) {
                // Complete edit without a new push registration
                CommonUtils.executeAsyncTask(new CompleteEditTask());
            } else {
                // Device without a usable MAC does not support push
                if (Device.MAC_DEVICE_NO_NETWORK.equals(mac) || Device.MAC_BAD_REQUEST.equals(mac) || Device.MAC_EMPTY.equals(mac)) {
                    CommonDialogFragment
                            .getInstance(DIALOG_REQUEST_ID_PUSH_DISABLED, R.string.dialog_push_not_supported_message, android.R.string.ok, android.R.string.cancel, true)
                            .show(getSupportFragmentManager(), CommonDialogFragment.getFragmentTAG());
                } else {
                    CommonUtils.executeAsyncTask(new RegisterPushTask());
                }
            }
        }

        /**
         * Extract channel count from device_info.xml
         */
        private int parseChannelCount(String responseBody) {
            // Stays at the unknown value if the tag is missing, its text is not an integer or
            // parsing fails, since every exception is logged and swallowed.
            int count = Device.CHANNEL_COUNT_UNKNOWN;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(responseBody));


                // Stops at the first TOTAL_CHANNEL start tag; for
                // "<TOTAL_CHANNEL>8</TOTAL_CHANNEL>" the result is 8.
                for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tagName = xpp.getName();
                        if (CHANNEL_COUNT_TAG.equals(tagName)) {
                            String value = xpp.nextText();
                            LogUtils.d(TAG, "Channel count: ", value);
                            count = Integer.parseInt(value);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(TAG, e.getMessage(), e);
            }
            return count;
        }

        // Extract the value between "MACAddress=" and the next "\nNetwork"
        private String parseMac(String responseBody) {
            String str_befMatch = "MACAddress=";
            String str_matched;

            // For "X\nMACAddress=AA\nNetwork.IP=Y" the first split gives "AA\nNetwork.IP=Y" at
            // index 1, and the second split leaves "AA".
            String[] parts = responseBody.split(str_befMatch);
            str_befMatch = "\nNetwork";
            // When "MACAddress=" is absent, parts has a single element and parts[1] throws;
            // doInBackground catches that.
            parts = parts[1].split(str_befMatch);
            str_matched = parts[0];
            LogUtils.critical(TAG, "Mac: ", str_matched);

            return str_matched;

        }
    }

    /**
     * Stores the registration outcome on mDevice; on failure it shows a dialog where OK saves with
     * push off and cancel returns to the form.
     */
    private class RegisterPushTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean pushRegistered = GcmUtils.register(EditDeviceActivity.this, mDevice);
            mDevice.setPushRegistered(pushRegistered);
            return pushRegistered;
        }

        @Override
        protected void onPostExecute(Boolean pushRegistered) {
            if (isFinishing()) {
                return;
            }

            if (pushRegistered) {
                CommonUtils.executeAsyncTask(new CompleteEditTask());
            } else {
                CommonDialogFragment
                        .getInstance(DIALOG_REQUEST_ID_PUSH_REGISTER_FAILED, R.string.dialog_push_not_registered_message, android.R.string.ok, android.R.string.cancel, true)
                        .show(getSupportFragmentManager(), CommonDialogFragment.getFragmentTAG());
            }
        }
    }

    private class CompleteEditTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The creation time is overwritten on every save, including edits of an existing
            // device.
            mDevice.setCreateTime(System.currentTimeMillis());
            if (mIsAdding) {
                new Helper(EditDeviceActivity.this).addDevice(mDevice);
            } else {
                new Helper(EditDeviceActivity.this).updateDevice(mDevice);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isFinishing()) {
                return;
            }

            dismissProgressDialog();

            Intent data = new Intent();
            // The saved device goes back to the caller under the same "device" key this screen
            // reads on start.
            data.putExtra("device", mDevice);
            setResult(RESULT_OK, data);

            finish();
        }
    }

    /**
     * Deletion path: removes the push registration, then the stored record, and finishes with
     * RESULT_OK and no data.
     */
    private class UnregisterPushToFinishTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                // A NullPointerException from unregistering is ignored so the record is still
                // removed.
                GcmUtils.unregister(EditDeviceActivity.this, mOriginalDevice);
            } catch (NullPointerException e) {
                // ignore
            }
            new Helper(EditDeviceActivity.this).removeDevice(mOriginalDevice);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (isFinishing()) {
                return;
            }

            setResult(RESULT_OK);
            finish();
        }
    }

    private String removeLeadingZero(String originStr) {
        String[] segments = originStr.split("\\.");
        if (segments.length == 4) {
            StringBuilder strWithNoLeadingZero = new StringBuilder();
            for (String s : segments) {
                if (TextUtils.isEmpty(s) || !TextUtils.isDigitsOnly(s)) {
                    return originStr;
                }

                int value = Integer.parseInt(s);
                if (strWithNoLeadingZero.length() != 0) {
                    strWithNoLeadingZero.append(".");
                }
                strWithNoLeadingZero.append(value);
            }

            originStr = strWithNoLeadingZero.toString();
        }

        return originStr;
    }

    /**
     * Uses a DNS lookup of a public host name as a connectivity check; any exception, such as a
     * failed lookup, gives false.
     */
    public boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("google.com");
            return !ipAddr.equals("");

        } catch (Exception e) {
            return false;
        }
    }

}
