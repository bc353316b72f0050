/*
 * Lists the storage disks of one device, taken as a Device parcelable from the launching intent,
 * and lets the user turn a per-disk switch on or off. queryHDDList requests the device's Storage
 * parameters over HTTP in the background, counts disks in the plain-text reply, pads the device's
 * stored comma-separated switch list to that count and saves it through Helper. The reply text and
 * disk count are then handed to the UI thread, where HDDListAdapter parses each row's size,
 * temperature, status and used space from the same text. Tapping a row's switch rewrites that
 * list, saves the device again and rebinds all rows.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import java.util.concurrent.TimeUnit;

import uoi.android.dvr.R;

public class HDDListActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private HDDListAdapter mAdapter;
    private Device mDevice;
    /**
     * Row count; it stays 0, so the list is empty, until a reply has been handled.
     */
    int mDiskCount = 0;
    /**
     * Raw reply body that rows parse their values from; it is set together with mDiskCount, so a
     * non-zero count always has text to parse.
     */
    String mStrDisks = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdd_list);

        // Get the input device object.
        mDevice = getIntent().getParcelableExtra("device");

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Set up the disk list.
        mAdapter = new HDDListAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The query is asynchronous; rows appear later, when its callback updates the adapter.
        queryHDDList();


        // Set up UI click listeners.
        updateUI();

        findViewById(R.id.button_device_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HDDListActivity.this, MainActivity.class);
                // CLEAR_TOP reuses a MainActivity already in the task and closes the activities
                // above it, this one included, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        findViewById(R.id.button_system_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HDDListActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });


        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back to device list, return result: RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void queryHDDList() {
        // Query disks' information from device.
        OkHttpClient okHttpClient = new OkHttpClient();
        // 10 * 1000 ms gives a ten-second connect timeout.
        okHttpClient.setConnectTimeout(10 * 1000, TimeUnit.MILLISECONDS);

        // In P2P mode the request goes to the port TUTK_p2p maps on the loopback address;
        // otherwise it goes straight to the device's own IP and port. Either way the path asks
        // param.cgi to list the Storage group.
        int port = TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort();
        String host = TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp();
        String strParamCGI = new StringBuilder()
                .append("http://").append(host).append(":")
                .append(port).append("/param.cgi?action=list&group=Storage")
                .toString();

        final Request okRequest = new Request.Builder().url(strParamCGI).build();
        // enqueue runs the call on OkHttp's own thread, so views are only changed inside
        // runOnUiThread; onFailure does nothing, so on a failed request the list stays as it was.
        okHttpClient.newCall(okRequest).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                final String strDisks = response.body().string();
                // Counts disks as occurrences of ".Status="; limit -1 keeps trailing empty pieces
                // so a match at the very end still counts. E.g. a reply with S0 and S1 status
                // lines splits into 3 pieces, giving 2 disks.
                final int diskCount = strDisks.split(".Status=", -1).length - 1;
                // A stored switch list is kept, with switches off added for disks it lacks. When
                // none exists all switches are initialised to off, e.g. 3 disks become "0,0,0".
                String[] stored = TextUtils.isEmpty(mDevice.getmDetectHDDs()) ? new String[0] : mDevice.getmDetectHDDs().split(",");
                // A stored list at least as long as the disk count is left unchanged; a shorter
                // one is padded, e.g. stored "1" with 3 disks becomes "1,0,0".
                if (mDevice.getmDetectHDDs() == null || stored.length < diskCount) {
                    StringBuilder sb = new StringBuilder();
                    for (int i=0; i<diskCount; i++) {
                        sb.append(i < stored.length ? stored[i] : "0").append(",");
                    }
                    // Drop the trailing comma, if any disk was found.
                    if (sb.length() > 0) {
                        sb.setLength(sb.length() - 1);
                    }
                    mDevice.setmDetectHDDs(sb.toString());
                    // The padded list is saved here, on the network thread, before the rows are
                    // rebound.
                    new Helper(HDDListActivity.this).updateDevice(mDevice);
                }
                // The list's data changes on the UI thread, together with its refresh notice.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStrDisks = strDisks;
                        mDiskCount = diskCount;
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }

        });
    }

    private void updateUI() {
    }

    public class HDDListAdapter extends RecyclerView.Adapter<HDDListAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_hdd, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Set the number of disk.
            holder.tvNumber.setText("DISK " + (position + 1));

            // Set the capacity of this disk.
            String patternSize = "Storage.S" + position + ".Size=";
            // Each value is the text between "<key>=" and the next newline anywhere in the reply,
            // e.g. "Storage.S0.Size=500GB" yields "500GB"; the key for this row's index is
            // expected in the reply.
            String strSize = mStrDisks.split(patternSize)[1].split("\n")[0];
            holder.tvSize.setText("Size:" + strSize);

            // Set the temperature of this disk.
            String patternTemp = "Storage.S" + position + ".Temperature=";
            String strTemp = mStrDisks.split(patternTemp)[1].split("\n")[0];
            holder.tvTemp.setText("Temp:" + strTemp);

            // Set the disk status and HDD used rate.
            String patternStatus = "Storage.S" + position + ".Status=";
            String strStatus = mStrDisks.split(patternStatus)[1].split("\n")[0];
            // A size of exactly "0GB" shows the status alone, so no percentage is computed against
            // a zero total.
            if (!strSize.equals("0GB")) {
                patternSize = "Storage.S" + position + ".UseSize=";
                // Both sizes lose their "GB" suffix and are parsed as whole numbers; e.g. 120GB
                // used of 500GB gives 1.0f * 120 / 500 * 100 = "24.00%Used". The 1.0f factor
                // forces float division, which int division would round down to 0.
                String strUseSize = mStrDisks.split(patternSize)[1].split("\n")[0].split("GB")[0];
                String strTotalSize = strSize.split("GB")[0];
                int usedSize = Integer.parseInt(strUseSize);
                int totalSize = Integer.parseInt(strTotalSize);
                holder.tvStatus.setText(String.format("Status:%s(%.2f%%Used)", strStatus, 1.0f*usedSize/totalSize*100));
            } else {
                holder.tvStatus.setText("Status:" + strStatus);
            }

            // Load the auto-detect status from device object.
            final String[] toggleStates = mDevice.getmDetectHDDs().split(",");
            if (toggleStates[position].equals("1"))
                holder.buttonSwitch.setImageResource(R.drawable.switch_on);
            else
                holder.buttonSwitch.setImageResource(R.drawable.switch_off);
            holder.buttonSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips this row's entry and rejoins all entries with commas, then drops the
                    // trailing one; e.g. "0,1,0" tapped at position 0 becomes "1,1,0". The saved
                    // device is then read again by every rebound row.
                    toggleStates[position] = toggleStates[position].equals("1") ? "0" : "1";
                    StringBuilder sb = new StringBuilder();
                    for (int i=0; i<toggleStates.length; i++) {
                        sb.append(toggleStates[i]).append(",");
                    }
                    sb.setLength(sb.length() - 1);
                    mDevice.setmDetectHDDs(sb.toString());
                    new Helper(HDDListActivity.this).updateDevice(mDevice);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Driven by the parsed disk count rather than by the length of the switch list.
            return mDiskCount;
        }

        /**
         * Caches a row's views, found once when the holder is created, so each bind can set them
         * without looking them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvNumber;
            private TextView tvSize;
            private TextView tvTemp;
            private TextView tvStatus;
            private ImageView buttonSwitch;

            public ViewHolder(View v) {
                super(v);
                tvNumber = (TextView) v.findViewById(R.id.tvNumber);
                tvSize = (TextView) v.findViewById(R.id.tvSize);
                tvTemp = (TextView) v.findViewById(R.id.tvTemp);
                tvStatus = (TextView) v.findViewById(R.id.tvStatus);
                buttonSwitch = (ImageView) v.findViewById(R.id.buttonSwitch);
            }
        }

    }
}
