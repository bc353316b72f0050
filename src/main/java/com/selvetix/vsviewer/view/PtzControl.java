/*
 * A LinearLayout that inflates a camera control panel and turns touches on its buttons into GET
 * requests to the device's ptz.cgi endpoint. Hold-to-act buttons send a command with action
 * "start" on ACTION_DOWN and the same command with "stop" on ACTION_UP or ACTION_CANCEL, while the
 * preset buttons send a single "start". setChannel must run first: it stores the device, an MD5
 * key and a zero-based channel, and until then every queued request is skipped. Each request runs
 * in its own ExecutePtzCommandAsyncTask handed to CommonUtils.executeAsyncTaskSerially, which
 * reads the shared fields when it runs and picks the loopback address with the TUTK mapped port in
 * P2P mode, or the device's own IP and port otherwise.
 */
package com.selvetix.vsviewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import uoi.android.dvr.R;

public class PtzControl extends LinearLayout {

    /**
     * Log tag for every LogUtils call in this class.
     */
    public static final String TAG = PtzControl.class.getSimpleName();

    /**
     * Connect timeout in milliseconds (30000 ms is 30 seconds), applied to each request's
     * OkHttpClient; only the connect phase is bounded by it here.
     */
    private static final int DEFAULT_TIMEOUT = 30000;

    /**
     * Stays null until setChannel receives a non-null device, and the background task sends
     * nothing while it is null.
     */
    private Device mDevice;
    /**
     * Lowercase hex MD5 key sent as the key query parameter; it is also the text masked out of the
     * logged URL.
     */
    private String mAuthorization;
    /**
     * Zero-based channel sent as ch, derived from the one-based index given to setChannel.
     */
    private int mChannel;

    /**
     * Code-only constructor; passes null attributes to the two-argument form, which does all the
     * setup.
     */
    public PtzControl(final Context context) {
        this(context, null);
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this LinearLayout, so
     * the findViewById calls below can search this view directly.
     */
    public PtzControl(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ptz_control, this, true);

        // The casts assume ptz_control contains these ids with these widget types; a missing id
        // would make the later setOnTouchListener calls throw.
        final ImageButton controlRight = (ImageButton) findViewById(R.id.ptz_overlay_Right);
        final ImageButton controlLeft = (ImageButton) findViewById(R.id.ptz_overlay_Left);
        final ImageButton controlUp = (ImageButton) findViewById(R.id.ptz_overlay_Up);
        final ImageButton controlDown = (ImageButton) findViewById(R.id.ptz_overlay_Down);
        final ImageButton controlUL = (ImageButton) findViewById(R.id.ptz_overlay_LeftUp);
        final ImageButton controlUR = (ImageButton) findViewById(R.id.ptz_overlay_RightUp);
        final ImageButton controlDL = (ImageButton) findViewById(R.id.ptz_overlay_LeftDown);
        final ImageButton controlDR  = (ImageButton) findViewById(R.id.ptz_overlay_RightDown);
        final ImageView zoomIn = (ImageView) findViewById(R.id.ptz_overlay_ZoomIN);
        final ImageView zoomOut = (ImageView) findViewById(R.id.ptz_overlay_ZoomOut);
        // Which function ids fna through fnf serve is fixed only by the listener each one receives
        // below.
        final ImageView focusIn = (ImageView) findViewById(R.id.fna);
        final ImageView focusOut = (ImageView) findViewById(R.id.fnb);
        final ImageView irisOpen = (ImageView) findViewById(R.id.fnc);
        final ImageView irisClose = (ImageView) findViewById(R.id.fnd);
        final ImageView presetZero = (ImageView) findViewById(R.id.fne);
        final ImageView preset = (ImageView) findViewById(R.id.fnf);

        // Hold-to-focus pattern shared by the other press-and-hold controls: press sends focus_in
        // start and marks the view selected for its pressed look; release or cancel sends focus_in
        // stop and clears it.
        focusIn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true on ACTION_DOWN tells Android this view consumes the gesture,
                // which is what makes the later ACTION_UP or ACTION_CANCEL arrive here.
                boolean result = false;
                String cmd = null, action = null;
                // Events such as ACTION_MOVE match no case, so cmd stays null and no request is
                // sent for them.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "focus_in";
                        action = "start";
                        focusIn.setSelected(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    // Cancel is handled like release so a cancelled gesture still sends stop;
                    // without it, only a finger lift would end the command.
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "focus_in";
                        action = "stop";
                        result = true;
                        focusIn.setSelected(false);
                        break;
                }
                // Sends only when a case above set both strings; the same guard is repeated in
                // every touch listener here.
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    // A fresh task is built per event because an AsyncTask instance can be
                    // executed only once.
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });

        // Same hold pattern with the focus_out command.
        focusOut.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "focus_out";
                        action = "start";
                        focusOut.setSelected(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "focus_out";
                        action = "stop";
                        focusOut.setSelected(false);
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });

        // Same hold pattern with the iris_plus command.
        irisOpen.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "iris_plus";
                        action = "start";
                        irisOpen.setSelected(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "iris_plus";
                        action = "stop";
                        irisOpen.setSelected(false);
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });

        // Same hold pattern with the iris_minus command.
        irisClose.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "iris_minus";
                        action = "start";
                        irisClose.setSelected(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "iris_minus";
                        action = "stop";
                        irisClose.setSelected(false);
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });

        // Single click, so no stop is sent. The cmd value itself carries a second query parameter,
        // giving ...&cmd=go&preset_id=0&action=start&speed=2 once formatted.
        presetZero.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final String cmd = "go&preset_id=0";
                final String action = "start";
                CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
            }
        });

        // Opens a dialog that asks for a preset number; the positive button recalls that preset
        // with go and the negative button stores the current position under it with set.
        preset.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Context context = PtzControl.this.getContext();
                // Inflated with no parent because the view is handed to the dialog through setView
                // rather than attached here.
                final View modalView = LayoutInflater.from(context).inflate(R.layout.dialog_preset, null);
                final EditText input = (EditText) modalView.findViewById(R.id.input);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_preset)
                        .setMessage(R.string.dialog_enter_preset_number)
                        .setView(modalView)
                        .setPositiveButton(R.string.dialog_apply_preset,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The text is read when the button is clicked, not when
                                        // the dialog opens.
                                        final CharSequence presetNumber = input.getText();
                                        // An empty field sends nothing; otherwise the typed text
                                        // becomes the preset_id value, so 5 gives cmd
                                        // go&preset_id=5.
                                        if (!TextUtils.isEmpty(presetNumber)) {
                                            String cmd = "go&preset_id=" + presetNumber;
                                            final String action = "start";
                                            CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                                        }
                                    }
                                }
                        ).setNegativeButton(R.string.dialog_save_as_preset,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final CharSequence presetNumber = input.getText();
                                if (!TextUtils.isEmpty(presetNumber)) {
                                    // Same shape as the apply path but with set, so 5 gives cmd
                                    // set&preset_id=5.
                                    String cmd = "set&preset_id=" + presetNumber;
                                    final String action = "start";
                                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                                }
                            }
                        }
                ).show();
            }
        });

        // Same hold pattern with zoom_in, including the selected-state toggle.
        zoomIn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "zoom_in";
                        action = "start";
                        zoomIn.setSelected(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "zoom_in";
                        action = "stop";
                        zoomIn.setSelected(false);
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });

        // Same hold pattern with zoom_out.
        zoomOut.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "zoom_out";
                        action = "start";
                        zoomOut.setSelected(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "zoom_out";
                        action = "stop";
                        zoomOut.setSelected(false);
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });

        // Direction buttons use the same start/stop pattern but never change their selected state;
        // this one sends right.
        controlRight.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "right";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "right";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Direction hold for left.
        controlLeft.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "left";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "left";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Direction hold for up.
        controlUp.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "up";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "up";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Direction hold for down.
        controlDown.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "down";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "down";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Diagonal hold sending up_left.
        controlUL.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "up_left";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "up_left";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Diagonal hold sending up_right.
        controlUR.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "up_right";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "up_right";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Diagonal hold sending down_left.
        controlDL.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "down_left";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "down_left";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
        // Diagonal hold sending down_right.
        controlDR.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean result = false;
                String cmd = null, action = null;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cmd = "down_right";
                        action = "start";
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        cmd = "down_right";
                        action = "stop";
                        result = true;
                        break;
                }
                if (!TextUtils.isEmpty(cmd) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(cmd, action));
                }
                return result;
            }
        });
    }

    /**
     * A null device is ignored and the previous device, key and channel stay in place. The key is
     * computed only here, so changed credentials take effect only after another call.
     */
    public void setChannel(Device device, int channelIndex) {
        if (device != null) {
            mDevice = device;
            // The device expects MD5 of "user:password:ptz.cgi" as the request key
            mAuthorization = md5(device.getUser() + ":" + device.getPassword(getContext()) + ":ptz.cgi");
            // Converts the one-based index to the zero-based ch value: channelIndex 1 becomes 0
            // and 4 becomes 3.
            mChannel = channelIndex - 1;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of source, two characters per byte for 32
     * in total. If the digest or encoding step throws, the buffer is still empty, so
     * mAuthorization ends up empty and every request is skipped.
     */
    private static String md5(String source) {
        StringBuilder buf = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(source.getBytes("UTF-8"));

            for (byte b : digest) {
                // Masking with 0xff reads the signed byte as 0..255, so -1 becomes 255 and gives
                // ff. toHexString does not pad, so 0x05 would give 5; the leading 0 turns it into
                // 05.
                if ((b & 0xff) < 0x10) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(b & 0xff));
            }
        } catch (Exception ex) {
            LogUtils.e(TAG, ex.getMessage(), ex);
        }
        return buf.toString();
    }

    /**
     * Inner class, so it reads mDevice, mAuthorization and mChannel when doInBackground runs, not
     * when the task is created.
     */
    private class ExecutePtzCommandAsyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * The ptz.cgi cmd value, which may itself hold an extra parameter such as go&preset_id=3.
         */
        private String command;
        /**
         * Either start or stop in this class's callers.
         */
        private String action;

        public ExecutePtzCommandAsyncTask(String command, String action) {
            this.command = command;
            this.action = action;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            // Skips silently before setChannel has supplied a device, when the key is empty, or
            // when either string is empty.
            if (mDevice != null && !TextUtils.isEmpty(mAuthorization) &&
                    !TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                try {
                    // A new client is built for each request, so the timeout setting applies only
                    // to this call.
                    OkHttpClient okHttpClient = new OkHttpClient();
                    okHttpClient.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

                    // In P2P mode the request goes to loopback and the port below comes from
                    // GetMappedHttpPort; otherwise both come from the device.
                    final String host = TUTK_p2p.getInstance().isInP2pMode() ?
                            "127.0.0.1" : mDevice.getIp();
                    // Speed is fixed at 2. For channel 0, cmd left and action start the query
                    // reads key=<md5>&ch=0&cmd=left&action=start&speed=2.
                    String url = "http://%s:%s/ptz.cgi?key=%s&ch=%s&cmd=%s&action=%s&speed=2";
                    url = String.format(url, host,
                            TUTK_p2p.getInstance().isInP2pMode() ?
                                    TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort(),
                            mAuthorization, mChannel, command, action);
                    Request okHttpRequest = new Request.Builder().url(url).build();

                    // Replacing the key with **** keeps the hash out of the critical log.
                    LogUtils.critical(TAG, "Send ptz request: ", url.replace(mAuthorization, "****"));

                    // execute() blocks, which is acceptable here because doInBackground runs off
                    // the UI thread.
                    Response okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();
                    int httpStatusCode = okHttpResponse.code();
                    // The body is read only so it can be logged; neither the status nor the
                    // content affects anything else.
                    String content = okHttpResponse.body().string();

                    LogUtils.d(TAG, "status: ", httpStatusCode);
                    LogUtils.critical(TAG, "response: ", content);
                } catch (Exception ex) {
                    LogUtils.e(TAG, ex.getMessage(), ex);
                }
            }

            // Always returns null and the class defines no onPostExecute, so completion is not
            // reported back.
            return null;
        }
    }
}
