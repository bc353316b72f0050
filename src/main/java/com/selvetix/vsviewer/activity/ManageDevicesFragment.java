/*
 * Lists device groups first and then devices whose group ID is 0 in a RecyclerView, and polls each
 * listed device's online state every ten seconds while the fragment is resumed. onResume and a
 * successful edit result run LoadDevicesTask, which reads devices off the main thread, then on the
 * main thread loads groups, builds or refreshes DeviceAdapter and restarts the Timer. Each tick
 * checks devices whose isTUTK() is false with an HTTP request, and checks the others through
 * checkIsOnline on a shared thread pool. Both paths set the device's online flag and call
 * safe_notifyDataSetChanged so the rows redraw on the UI thread. onPause cancels the Timer and
 * onDestroy shuts the pool down.
 */
package com.selvetix.vsviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.DeviceGroup;
import com.selvetix.vsviewer.fragment.BaseFragment;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.util.drag_n_drop.ItemTouchHelperAdapter;
import com.selvetix.vsviewer.util.drag_n_drop.OnStartDragListener;
import com.selvetix.vsviewer.util.drag_n_drop.SimpleItemTouchHelperCallback;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uoi.android.dvr.R;

/**
 * Shows the list of device groups and devices; devices can be added or edited.
 */

public class ManageDevicesFragment extends BaseFragment implements OnStartDragListener {

    private static final String TAG = ManageDevicesFragment.class.getSimpleName();

    /**
     * Request code shared by the add-device, edit-device and edit-group launches; any of them
     * returning RESULT_OK reloads the list.
     */
    private static final int REQUEST_EDIT = 0x0;

    private RecyclerView mRecyclerView;

    private DeviceAdapter mAdapter;

    /**
     * Polling timer; it is replaced on every load while resumed, so only one poll runs at a time,
     * and it is null after onPause.
     */
    private Timer mTimer;

    /**
     * Created together with the first adapter in LoadDevicesTask.onPostExecute; onStartDrag relies
     * on it being set by then.
     */
    private ItemTouchHelper mItemTouchHelper;
    private SimpleItemTouchHelperCallback mItemTouchHelperCallback;

    /**
     * Host activity, cast in onCreate; row clicks forward group and device selections to it, so
     * the fragment must be attached to a MainActivity or the cast throws ClassCastException.
     */
    MainActivity mContext;

    private Menu mMenu;

    public static ManageDevicesFragment newInstance() {
        return new ManageDevicesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = (MainActivity)getActivity();

        Activity activity = getActivity();
        if (activity != null){
            // Locks portrait while this fragment exists; onDestroy restores full sensor rotation.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_manage_devices, container, false);

        mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Vertical, non-reversed list: group rows first, then device rows, in adapter order.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        view.findViewById(R.id.button_group_bottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddGroupListActivity.class);
                // Started without a request code, so no result comes back; the list still
                // refreshes because onResume reloads when this fragment returns to the foreground.
                startActivity(intent);
            }
        });

        view.findViewById(R.id.button_group_top).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddGroupListActivity.class);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.button_add_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, EditDeviceActivity.class);
                // Started for a result so that a RESULT_OK from the editor triggers a reload in
                // onActivityResult.
                startActivityForResult(intent, REQUEST_EDIT);
            }
        });

        view.findViewById(R.id.button_system_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SettingActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads from the provider on every resume; the load also restarts polling, which onPause
        // stopped.
        CommonUtils.executeAsyncTask(new LoadDevicesTask());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling so no status requests are queued while the fragment is paused.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        LogUtils.d(TAG, "result: ", resultCode);

        // Only REQUEST_EDIT is handled; a cancelled edit leaves the list as it is.
        switch (requestCode) {
            case REQUEST_EDIT:
                if (resultCode == Activity.RESULT_OK) {
                    CommonUtils.executeAsyncTask(new LoadDevicesTask());
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tasks submitted after shutdown are rejected and, under DiscardPolicy, silently dropped.
        threadPoolExecutor.shutdown();

        Activity activity = getActivity();
        if (activity != null){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }

    /**
     * Always returns false, so the click listeners below are always set and the drag handles stay
     * hidden.
     */
    private boolean isInEditMode() {
        return false;
    }

    /*
    * Starts a drag of the given row; ItemTouchHelper then calls onMove() and onSwiped().
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Maps adapter positions with every group first: a position p below mGroups.size() is group p,
     * otherwise device p - mGroups.size(). For example, with 2 groups and 3 devices, getItemCount
     * is 5 and position 3 is device 1. It implements ItemTouchHelperAdapter, so a swipe removes a
     * device row and a drag swaps device rows.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> implements ItemTouchHelperAdapter {

        /**
         * The fragment itself; touching a handle calls it to start the drag on mItemTouchHelper.
         */
        private final OnStartDragListener mDragStartListener;

        /**
         * Caches the views of one list_item_device row; the same holder type serves both group and
         * device rows, so each bind must reset every view it uses.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private View mView;
            private TextView mDeviceName;
            private TextView mDeviceIp;
            private ImageView mDeviceChannelCount;
            private TextView mDeviceTime;
            private ImageView mIsOnline;
            private ImageView mHandleView;
            private View mDivider;
            private View mEditIcon;

            public ViewHolder(View v) {
                super(v);
                mView = v;
                mDeviceName = (TextView)v.findViewById(R.id.device_name);
                mDeviceIp = (TextView)v.findViewById(R.id.device_ip);
                mDeviceChannelCount = (ImageView)v.findViewById(R.id.device_channel_count);
                mDeviceTime = (TextView)v.findViewById(R.id.device_time);
                mIsOnline = (ImageView)v.findViewById(R.id.isOnline);
                mHandleView = (ImageView) v.findViewById(R.id.handle);
                mDivider = v.findViewById(R.id.divider);
                mEditIcon = v.findViewById(R.id.device_info_icon);
            }
        }

        private ArrayList<DeviceGroup> mGroups;
        /**
         * The same list object the poll timer iterates under its own lock, so removals, swaps and
         * clears here synchronize on it.
         */
        private ArrayList<Device> mDevices;
        private DateFormat mDateFormat;

        public DeviceAdapter(ArrayList<DeviceGroup> deviceGroups, ArrayList<Device> devices, OnStartDragListener dragStartListener) {
            mDragStartListener = dragStartListener;
            mGroups = deviceGroups;
            mDevices = devices;
            mDateFormat = DateFormat.getDateInstance();
        }

        @Override
        public DeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_device, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Group rows, which sit before every device row.
            if(position < mGroups.size()){
                final DeviceGroup deviceGroup = mGroups.get(position);
                boolean isInEditMode = isInEditMode();
                if (isInEditMode) {
                    holder.mView.setOnClickListener(null);
                } else {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.deviceGroupSelected(deviceGroup);
                        }
                    });
                }

                // Opens the group editor for the group at the position captured at bind time, with
                // REQUEST_EDIT so a saved edit reloads the list.
                holder.mEditIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceGroup deviceGroup = mGroups.get(position);

                        if (deviceGroup != null) {
                            Intent intent = new Intent(mContext, AddGroupListActivity.class);
                            // The group travels as an intent extra, so DeviceGroup must be
                            // Parcelable or Serializable for this putExtra overload.
                            intent.putExtra("EXTRA_DEVICE_GROUP", deviceGroup);
                            startActivityForResult(intent, REQUEST_EDIT);
                        } else {
                            LogUtils.w(TAG, "DeviceGroup is null");
                        }
                    }
                });

                holder.mDeviceName.setText(deviceGroup.getName());
                // Group rows show a fixed label in the IP line and the group channel icon, and
                // hide the online dot.
                holder.mDeviceIp.setText("裝置群組");
                holder.mDeviceChannelCount.setImageResource(R.drawable.ch_group);
                holder.mIsOnline.setVisibility(View.GONE);
                holder.mHandleView.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
            } else {
                // Device index is shifted past the groups: with 2 groups, position 2 maps to
                // mDevices index 0.
                final Device device = mDevices.get(position - mGroups.size());
                boolean isInEditMode = isInEditMode();
                if (isInEditMode) {
                    holder.mView.setOnClickListener(null);
                } else {
                    holder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.deviceSelected(device);
                        }
                    });
                }

                holder.mEditIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the holder's current layout position rather than the bound one, so
                        // a row dragged since binding opens the device now shown in it; getItem
                        // returns null for an index at or past the list end, and that case is
                        // logged below.
                        Device device = mAdapter.getItem(holder.getLayoutPosition() - mGroups.size());

                        if (device != null) {
                            Intent intent = new Intent(mContext, EditDeviceActivity.class);
                            intent.putExtra("device", device);
                            startActivityForResult(intent, REQUEST_EDIT);
                        } else {
                            LogUtils.w(TAG, "Device is null");
                        }
                    }
                });

                holder.mDeviceName.setText(device.getName());
                holder.mDeviceIp.setText(device.getIp());

                final int count = device.getChannelCount();
                // Counts 4, 8, 16 and 32 get matching icons; CHANNEL_COUNT_UNKNOWN and any other
                // count, for example 12, get ch_unknown.
                if (count == Device.CHANNEL_COUNT_UNKNOWN) {
                    holder.mDeviceChannelCount.setImageResource(R.drawable.ch_unknown);
                }
                else
                {
                    switch (count){
                        case 4:
                            holder.mDeviceChannelCount.setImageResource(R.drawable.ch_4);
                            break;
                        case 8:
                            holder.mDeviceChannelCount.setImageResource(R.drawable.ch_8);
                            break;
                        case 16:
                            holder.mDeviceChannelCount.setImageResource(R.drawable.ch_16);
                            break;
                        case 32:
                            holder.mDeviceChannelCount.setImageResource(R.drawable.ch_32);
                            break;
                        default:
                            holder.mDeviceChannelCount.setImageResource(R.drawable.ch_unknown);
                            break;
                    }
                }
                // The dot is made visible again because a recycled holder may have been a group
                // row that hid it.
                holder.mIsOnline.setVisibility(View.VISIBLE);
                holder.mIsOnline.setImageResource(device.getIsOnline()?R.drawable.green_circle:R.drawable.red_circle);
                holder.mHandleView.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
                // A press on the handle starts the drag; returning false lets the event go on to
                // other handlers.
                holder.mHandleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
            }
        }

        @Override
        public void onItemDismiss(int position) {
            synchronized (mDevices) {
                mDevices.remove(position - mGroups.size());
            }
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Group rows come first; a device moves only among the device rows.
            if (fromPosition >= mGroups.size() && toPosition >= mGroups.size()) {
                synchronized (mDevices) {
                    // Both positions are shifted by the group count: with 1 group, moving from
                    // position 2 to 3 swaps mDevices indices 1 and 2.
                    Collections.swap(mDevices, fromPosition - mGroups.size(), toPosition - mGroups.size());
                }
                notifyItemMoved(fromPosition, toPosition);
                return true;
            }
            else
            {
                // Any move that involves a group row is refused and logged; returning false tells
                // ItemTouchHelper that nothing moved.
                Log.e("oops", "照理說是不應該發生的，但此Library有時就是會進到這裡...");
            }
            return false;
        }

        @Override
        public int getItemCount() {
            return mGroups.size() + mDevices.size();
        }

        /**
         * Takes an index into mDevices, not an adapter position; returns null at or past its size.
         */
        public Device getItem(int position) {
            Device device = null;
            if (position < mDevices.size()) {
                device =  mDevices.get(position);
            }
            return device;
        }

        public void update(ArrayList<DeviceGroup> deviceGroups, ArrayList<Device> devices) {
            // Clearing the old device list under its lock waits for a poll pass that is still
            // iterating it, so that pass finishes before the list is emptied and replaced.
            mGroups.clear();
            mGroups = deviceGroups;
            synchronized (mDevices) {
                mDevices.clear();
            }
            mDevices = devices;
            notifyDataSetChanged();
        }

        public void safe_notifyDataSetChanged() {
            // Called from OkHttp callback threads and from AsyncTask results; it posts to the UI
            // thread because RecyclerView must be notified there.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reads devices in the background, then on the main thread builds or updates the adapter and
     * starts the ten-second poll over the same list it returned.
     */
    private class LoadDevicesTask extends AsyncTask<Object, Object, ArrayList<Device>> {
        @Override protected ArrayList<Device> doInBackground(Object... params) {
            //設備群組預設放在裝置列表「0」
            ArrayList<Device> devices = new Helper(mContext).getDevices();

            // Keeps only devices whose group ID is 0; removing through the iterator avoids a
            // ConcurrentModificationException.
            Iterator<Device> devicesIterator = devices.iterator();
            while (devicesIterator.hasNext()) {
                Device device = devicesIterator.next();
                if(device.getmGroupID() != 0)
                    devicesIterator.remove();
            }

            return devices;
        }

        @Override
        protected void onPostExecute(final ArrayList<Device> devices) {
            // Drops the result if the fragment is being removed.
            if (isRemoving()) return;
            ArrayList<DeviceGroup> groups = new Helper(mContext).getDeviceGroups();
            // With no groups, no devices and no adapter yet, nothing is built and no polling
            // starts; once an adapter exists, even an empty result replaces its data.
            if (!devices.isEmpty() || !groups.isEmpty() || mAdapter != null) {
                if (mAdapter == null) {
                    mAdapter = new DeviceAdapter(groups, devices, ManageDevicesFragment.this);
                    mRecyclerView.setAdapter(mAdapter);

                    // The touch helper is attached once, with the first adapter; later loads only
                    // swap the data.
                    mItemTouchHelperCallback = new SimpleItemTouchHelperCallback(mAdapter);
                    mItemTouchHelper = new ItemTouchHelper(mItemTouchHelperCallback);
                    mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                } else {
                    mAdapter.update(groups, devices);
                }
                // The data is refreshed even when the fragment is not resumed, but polling starts
                // only while resumed, in step with onPause cancelling it.
                if (!isResumed()) return;

                // Cancels any previous timer so two polls never run at once after repeated loads.
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mTimer = new Timer();
                // The first pass runs at once, with delay 0, and then every 10,000 ms on the
                // Timer's single background thread.
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Holds the list's lock only while requests are queued; the responses
                        // arrive later on OkHttp threads, outside the lock.
                        synchronized (devices) {
                            for (int i = 0; i < devices.size() ; i++) {
                                final Device device = devices.get(i);
                                if (!device.isTUTK()) {

                                    // A new client for each device on each pass, with a 4 s
                                    // connect timeout; enqueue returns at once.
                                    OkHttpClient client = new OkHttpClient();
                                    client.setConnectTimeout(4, TimeUnit.SECONDS);
                                    // The device counts as online when a GET of device_info.xml on
                                    // its IP and port answers with status 200.
                                    String url = "http://" + device.getIp() + ":"+device.getPort()+"/device_info.xml";
                                    Request okRequest = new Request.Builder()
                                            .url(url).build();
                                    client.newCall(okRequest).enqueue(new Callback() {

                                        @Override
                                        public void onFailure(Request request, IOException e) {
                                            // A connection failure or timeout marks the device
                                            // offline.
                                            device.setIsOnline(false);
                                            mAdapter.safe_notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onResponse(Response response) throws IOException {
                                            // Only the status code is used, so the body is closed
                                            // unread to release the connection.
                                            response.body().close();
                                            // Any other status, for example 401 or 404, marks the
                                            // device offline.
                                            device.setIsOnline((response.code() == HttpURLConnection.HTTP_OK)?true:false);
                                            mAdapter.safe_notifyDataSetChanged();
                                        }

                                    });
                                }
                                else
                                {
                                    // Each pass queues one task per such device on
                                    // threadPoolExecutor. Up to 20 threads run and 20 more tasks
                                    // wait, 40 in all; further tasks in that pass are dropped by
                                    // DiscardPolicy, and those devices keep their previous status.
                                    checkIsOnline(device);
                                }


                            }
                        }
                    }
                }, 0, 10*1000);
            }
        }

    }
    /**
     * Runs the check on threadPoolExecutor instead of AsyncTask's default serial executor, so slow
     * P2P checks for many devices run in parallel.
     */
    private void checkIsOnline(final Device dev)  {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Without a network connection the device is marked offline and the P2P check is
                // skipped.
                if (!CommonUtils.isNetworkConnected(mContext)) {
                    dev.setIsOnline(false);
                    return null;
                }

                // Passes getIp() as the UID; a result of 0 or more means online, a negative one
                // means offline.
                int result = TUTK_p2p.getInstance().checkUID_IsOnline(dev.getIp());
                dev.setIsOnline((result >= 0) ? true : false );

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Reached after both the no-network path and the checked path, so the row redraws
                // either way.
                mAdapter.safe_notifyDataSetChanged();
            }
        }.executeOnExecutor(threadPoolExecutor);
    }

    /**
     * Pool sizing: 15 core threads, up to 20 threads, and extra idle threads end after 4 seconds.
     */
    int corePoolSize  = 15;
    int maximumPoolSize = 20;
    int  keepAliveTime = 4;

    /**
     * Bounded to 20 waiting tasks; only when it is full does the pool grow beyond the core size.
     */
    BlockingQueue<Runnable > workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
    /**
     * Created with each fragment instance and shut down in onDestroy, so each instance has its own
     * pool.
     */
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue,
            new ThreadPoolExecutor.DiscardPolicy());

}
