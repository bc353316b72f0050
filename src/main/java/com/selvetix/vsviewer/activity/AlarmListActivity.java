/*
 * Reads the device's Info parameter group over HTTP, either straight from the device's ip and port
 * or through a loopback port that TUTK_p2p maps in P2P mode. The body is parsed on the UI thread
 * into per-input status texts and an input count, which the adapter turns into one row per input.
 * Each row has two switches that rewrite the device's stored "0"/"1" lists and save the whole
 * device through Helper. Leaving by the back button or the back key always returns RESULT_OK.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.provider.Helper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uoi.android.dvr.R;

/**
 * Lists the alarm/motion inputs reported by the device's Info parameter group ("Info.Image.I<n>"
 * lines, one input per image). Per-input alarm and motion detect switches are kept on the Device
 * as comma-separated lists of "0"/"1", one entry per input, which VideoFragment and
 * PlaybackFragment use to colour their alarm light.
 */
public class AlarmListActivity extends BaseActivity {
    /**
     * Group 1 is the input index and group 2 the rest of the line after '='. For example,
     * "Info.Image.I2.Status=Normal" gives index 2 and status "Normal"; any suffix between the
     * index and '=' is skipped.
     */
    private static final Pattern INPUT_PATTERN = Pattern.compile("Info\\.Image\\.I(\\d+)[^=\\n]*=([^\\n]*)");

    private AlarmListAdapter mAdapter;
    private Device mDevice;
    /**
     * Starts at 0, so the list stays empty until a response has been parsed.
     */
    private int mInputCount = 0;
    /**
     * Keyed by input index. An index with no matching line shows an empty status.
     */
    private SparseArray<String> mStatuses = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_list);

        // Switch changes are written back through Helper, not returned in the result intent.
        mDevice = getIntent().getParcelableExtra("device");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mAdapter = new AlarmListAdapter();
        recyclerView.setAdapter(mAdapter);

        queryAlarmList();

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calling fragment reloads the switches only on RESULT_OK.
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Matches the back button, so the caller reloads the switches however the screen is left.
     */
    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    private void queryAlarmList() {
        OkHttpClient okHttpClient = new OkHttpClient();
        // A connect attempt gives up after 10 seconds and ends in onFailure.
        okHttpClient.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);
        // In P2P mode both host and port point at the local tunnel; otherwise the device's stored
        // address is used.
        int port = TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort();
        String host = TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp();
        String url = "http://" + host + ":" + port + "/param.cgi?action=list&group=Info";

        // On failure nothing is updated, so the list stays empty.
        okHttpClient.newCall(new Request.Builder().url(url).build()).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // The body is read here on OkHttp's callback thread. Only parsing and view updates
                // move to the UI thread, where the adapter reads mStatuses and mInputCount.
                final String body = response.body().string();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The input count is the highest "Info.Image.I<n>" index plus one.
                        Matcher matcher = INPUT_PATTERN.matcher(body);
                        while (matcher.find()) {
                            int index = Integer.parseInt(matcher.group(1));
                            mStatuses.put(index, matcher.group(2).trim());
                            // For example, lines for I0 and I3 give a count of 4; rows 2 and 3
                            // then show no status.
                            mInputCount = Math.max(mInputCount, index + 1);
                        }
                        // A stored switch list is kept as is; only when none exists are all
                        // switches initialised to off, one per input.
                        if (mDevice.getmDetectAlarms() == null || mDevice.getmDetectMotions() == null) {
                            String[] states = new String[mInputCount];
                            Arrays.fill(states, "0");
                            mDevice.setmDetectAlarms(TextUtils.join(",", states));
                            mDevice.setmDetectMotions(TextUtils.join(",", states));
                            new Helper(AlarmListActivity.this).updateDevice(mDevice);
                        }
                        // This runs after both lists are known to be set, so no row is ever bound
                        // against a null list.
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    /**
     * Flips entry position of a "0"/"1" list; returns the list unchanged if it has no such entry.
     */
    private static String toggle(String list, int position) {
        // For example, toggle("0,1,0", 1) gives "0,0,0", and toggle("0,1,0", 5) gives "0,1,0".
        String[] states = list.split(",");
        if (position < states.length) {
            states[position] = "1".equals(states[position]) ? "0" : "1";
        }
        return TextUtils.join(",", states);
    }

    /**
     * A missing entry counts as off; for example, isOn("1,0", 3) is false. The list must not be
     * null, which queryAlarmList ensures before any row exists.
     */
    private static boolean isOn(String list, int position) {
        String[] states = list.split(",");
        return position < states.length && "1".equals(states[position]);
    }

    public class AlarmListAdapter extends RecyclerView.Adapter<AlarmListAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_alarm, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Rows are labelled from 1, while position is the input index counted from 0.
            holder.tvNumber.setText(getString(R.string.event_channel, position + 1));
            holder.tvStatus.setText(mStatuses.get(position, ""));
            holder.buttonAlarmSwitch.setImageResource(isOn(mDevice.getmDetectAlarms(), position)
                    ? R.drawable.switch_on : R.drawable.switch_off);
            holder.buttonMotionSwitch.setImageResource(isOn(mDevice.getmDetectMotions(), position)
                    ? R.drawable.switch_on : R.drawable.switch_off);
            // Each click flips one entry, saves the whole device, and rebinds every row so both
            // switch images match the stored lists.
            holder.buttonAlarmSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDevice.setmDetectAlarms(toggle(mDevice.getmDetectAlarms(), position));
                    new Helper(AlarmListActivity.this).updateDevice(mDevice);
                    notifyDataSetChanged();
                }
            });
            holder.buttonMotionSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDevice.setmDetectMotions(toggle(mDevice.getmDetectMotions(), position));
                    new Helper(AlarmListActivity.this).updateDevice(mDevice);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Rows exist only for indexes up to the highest one reported.
            return mInputCount;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvNumber;
            private TextView tvStatus;
            private ImageView buttonAlarmSwitch;
            private ImageView buttonMotionSwitch;

            public ViewHolder(View v) {
                super(v);
                tvNumber = (TextView) v.findViewById(R.id.tvNumber);
                tvStatus = (TextView) v.findViewById(R.id.tvStatus);
                buttonAlarmSwitch = (ImageView) v.findViewById(R.id.buttonAlarmSwitch);
                buttonMotionSwitch = (ImageView) v.findViewById(R.id.buttonMotionSwitch);
            }
        }
    }
}
