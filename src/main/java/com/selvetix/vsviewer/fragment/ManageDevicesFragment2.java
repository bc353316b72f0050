/*
 * Shows the devices of one group in a reorderable list and polls their online status while the
 * screen is resumed. Each resume, and each successful return from the device editor, runs
 * LoadDevicesTask, which reads devices from Helper off the UI thread and keeps those whose group
 * id matches the fragment argument. On the UI thread it hands the list to DeviceAdapter and starts
 * a Timer that checks every device every 10 seconds. Non-TUTK devices are checked with an OkHttp
 * request; TUTK devices are checked through the shared thread pool. Both paths store the result on
 * the Device and repaint through safe_notifyDataSetChanged; the timer thread and the adapter lock
 * the same list object.
 */
package com.selvetix.vsviewer.fragment;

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
import com.selvetix.vsviewer.activity.AddGroupListActivity;
import com.selvetix.vsviewer.activity.EditDeviceActivity;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.activity.SettingActivity;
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

public class ManageDevicesFragment2 extends BaseFragment implements OnStartDragListener{

    private static final String TAG = ManageDevicesFragment2.class.getSimpleName();
    /**
     * Set by casting the host activity in onCreate, so the fragment must be hosted by
     * MainActivity; the adapter's row clicks and the status callbacks post back through it.
     */
    MainActivity mContext;
    private Menu mMenu;
    private RecyclerView mRecyclerView;
    private DeviceAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;
    private SimpleItemTouchHelperCallback mItemTouchHelperCallback;
    /**
     * Non-null only from a finished load while resumed until the next onPause or reload, so at
     * most one timer polls at a time.
     */
    private Timer mTimer;


    /**
     * With 15 core threads and a queue of 20, checks wait in the queue once 15 are running. Only
     * when the queue is full are up to 5 more threads added. Beyond 40 pending checks a new check
     * is dropped; the next poll submits it again. The pool is shut down with the fragment.
     */
    int corePoolSize = 15;
    int maximumPoolSize = 20;
    int keepAliveTime = 4;
    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
    // Thread pool for the TUTK online checks
    ThreadPoolExecutor threadPoolExecutor=new ThreadPoolExecutor(corePoolSize,
            maximumPoolSize,keepAliveTime, TimeUnit.SECONDS,workQueue, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * The group is required: LoadDevicesTask reads it back from the arguments to filter the device
     * list, so creating the fragment without this factory leaves it without a group.
     */
    public static ManageDevicesFragment2 newInstance(DeviceGroup group) {
        ManageDevicesFragment2 f = new ManageDevicesFragment2();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_DEVICE_GROUP", group);
        f.setArguments(args);
        return f;
    }

    private static final int REQUEST_EDIT = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = (MainActivity) getActivity();

        // Lock device preview as portrait orientation
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_manage_devices2, container, false);


        mRecyclerView = (RecyclerView)v.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Vertical, not reversed, so list order matches the order stored in the adapter's list.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        //device list
        v.findViewById(R.id.button_device_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity() ,MainActivity.class);
                // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
                // activities above it are finished, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        //top group
        v.findViewById(R.id.button_group_top).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext,AddGroupListActivity.class);
                        startActivity(intent);
                    }
                });

        //add device
        v.findViewById(R.id.button_add_device).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, EditDeviceActivity.class);
                        // Uses REQUEST_EDIT so that a successful add reloads the list in
                        // onActivityResult.
                        startActivityForResult(intent, REQUEST_EDIT);
                    }
                });

        //settings
        v.findViewById(R.id.button_system_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start setting page
                        Intent intent = new Intent(mContext, SettingActivity.class);
                        startActivity(intent);
                    }
                });

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume; the load also restarts the status timer that onPause cancelled.
        CommonUtils.executeAsyncTask(new LoadDevicesTask());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while paused; the timer is rebuilt only by the next completed load.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "result: ", resultCode);
        // A cancelled editor returns a different result code, so the list is left as it is and is
        // not reloaded.
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            CommonUtils.executeAsyncTask(new LoadDevicesTask());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Shutdown lets queued checks finish, but any later submit is rejected and the
        // DiscardPolicy handler drops it without an error.
        threadPoolExecutor.shutdown();

        // Unlock orientation to follow the sensor
        Activity activity = getActivity();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
    }


    /**
     * Returns false here, so each row stays clickable for playback and drag handles stay hidden.
     */
    private boolean isInEditMode() {
        return false;
    }

    /**
     * Called from a row's drag handle on ACTION_DOWN; mItemTouchHelper exists only after the first
     * non-empty load has created the adapter.
     */
    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Binds each Device to a row and applies swipe and drag changes to the same list the polling
     * timer reads, locking on that list for every structural change.
     */
    public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> implements ItemTouchHelperAdapter {

        private final OnStartDragListener mDragStartListener;
        private ArrayList<DeviceGroup> mGroups;
        private ArrayList<Device> mDevices;

        // Date format
        private DateFormat mDateFormat;

        /**
         * The groups argument is not kept; only the device list backs the rows.
         */
        public DeviceAdapter(ArrayList<DeviceGroup> groups, ArrayList<Device> devices, OnStartDragListener dragListener) {
            mDragStartListener = dragListener;
            mDevices = devices;
            mDateFormat = DateFormat.getDateInstance();
        }
        // Create new views (invoked by the layout manager)
        @Override
        public DeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            // create a new view
            final View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.list_item_device, parent, false);

            return new ViewHolder(v);
        }


        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The row click uses the device captured at bind time, while the edit icon looks up
            // the device at its layout position when tapped.
            final Device device = mDevices.get(position);
            boolean isInEditMode = isInEditMode();

            if (isInEditMode) {
                holder.mView.setOnClickListener(null);
            } else {
                holder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start to play the device
                        mContext.deviceSelected(device);
                    }
                });
            }

            holder.mEditIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getItem returns null when the row's position is now at or past the end of the
                    // list.
                    Device selected = mAdapter.getItem(holder.getLayoutPosition());
                    if (selected != null) {
                        Intent intent = new Intent(mContext, EditDeviceActivity.class);
                        intent.putExtra("device", selected);
                        startActivityForResult(intent, REQUEST_EDIT);
                    } else {
                        LogUtils.w(TAG, "Device is null");
                    }
                }
            });

            //Set data
            holder.mDeviceName.setText(device.getName());
            holder.mDeviceIp.setText(device.getIp());
            int count = device.getChannelCount();
            // A count of CHANNEL_COUNT_UNKNOWN, or any count other than 4, 8, 16 or 32 (for
            // example 6), shows the ch_unknown image.
            if (count == Device.CHANNEL_COUNT_UNKNOWN) {
                holder.mDeviceChannelCount.setImageResource(R.drawable.ch_unknown);
            } else {
                switch (count) {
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

            holder.mIsOnline.setVisibility(View.VISIBLE);
            // Shows the last status stored on the Device; a poll changes it only after its
            // callback triggers a repaint.
            holder.mIsOnline.setImageResource(device.getIsOnline() ? R.drawable.green_circle : R.drawable.red_circle);

            holder.mHandleView.setVisibility(isInEditMode ? View.VISIBLE : View.GONE);
            // The drag begins on finger down on the handle; returning false leaves the event for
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

        @Override
        public void onItemDismiss(int position) {
            // Locked so that the timer loop never walks the list while an entry is removed; only
            // the in-memory list changes here.
            synchronized (mDevices) {
                mDevices.remove(position);
            }
            notifyItemRemoved(position);
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Negative positions are refused, and returning false tells the touch helper that no
            // move took place.
            if (fromPosition < 0 || toPosition < 0) {
                Log.e("oops", "照理說是不應該發生的，但此Library有時就是會進到這裡...");
                return false;
            }

            synchronized (mDevices) {
                // Swap exchanges only the two entries: for A,B,C,D a move from 0 to 3 gives
                // D,B,C,A, so order stays right only when moves arrive one step at a time.
                Collections.swap(mDevices,fromPosition,toPosition);
            }

            notifyItemMoved(fromPosition, toPosition);
            return true;
        }


        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return mDevices.size() ;
        }

        /**
         * Gives null, instead of an exception, when a position is at or beyond the current size.
         */
        public Device getItem(int position) {
            if (position < mDevices.size()) {
                return mDevices.get(position);
            }
            return null;
        }

        public class ViewHolder extends RecyclerView.ViewHolder  {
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
                mDeviceChannelCount = (ImageView) v.findViewById(R.id.device_channel_count);
                mDeviceTime = (TextView) v.findViewById(R.id.device_time);
                mIsOnline = (ImageView) v.findViewById(R.id.isOnline);
                mHandleView = (ImageView) v.findViewById(R.id.handle);
                mDivider = v.findViewById(R.id.divider);
                mEditIcon = v.findViewById(R.id.device_info_icon);
            }

        }

        public void update(ArrayList<DeviceGroup> groups, ArrayList<Device> devices) {
            // The old list may still be polled on the timer thread, so it is cleared under its lock.
            synchronized (mDevices) {
                mDevices.clear();
            }
            // From here the adapter holds the new list, which is the same object the new timer
            // locks and polls.
            this.mDevices = devices;
            notifyDataSetChanged();
        }

        /**
         * Status callbacks run on OkHttp, timer or pool threads, so the notify is posted to the UI
         * thread, where RecyclerView must be changed.
         */
        public void safe_notifyDataSetChanged() {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }



    /**
     * Reads from Helper in the background and applies the result on the UI thread: it creates or
     * updates the adapter, then restarts polling.
     */
    private class LoadDevicesTask extends AsyncTask<Object, Object, ArrayList<Device>> {
        @Override
        protected ArrayList<Device> doInBackground(Object... params) {
            Helper helper = new Helper(mContext);

            ArrayList<Device> devices = helper.getDevices();
            // Requires the group argument set by newInstance; devices whose group id differs are
            // removed below.
            DeviceGroup deviceGroup = getArguments().getParcelable("EXTRA_DEVICE_GROUP");
            // Keep only the devices of this group
            for (Iterator<Device> it = devices.iterator(); it.hasNext(); ) {
                Device dev = it.next();
                if(dev.getmGroupID()!=deviceGroup.getId()){
                    it.remove();
                }
            }

            return devices;
        }

        @Override
        protected void onPostExecute(final ArrayList<Device> devices) {
            // Skips applying a result to a fragment that is being removed.
            if (isRemoving()) return;

            Helper helper = new Helper(mContext);
            ArrayList<DeviceGroup> groups = helper.getDeviceGroups();

            // If the group has no devices and there are no groups at all, the old list stays on
            // screen and no timer is started.
            if (!devices.isEmpty() || !groups.isEmpty()) {
                // Update adapter
                if (mAdapter == null) {
                    // The first load creates the adapter and attaches the touch helper once; later
                    // loads only swap the list in.
                    mAdapter = new DeviceAdapter(groups, devices,ManageDevicesFragment2.this);
                    mRecyclerView.setAdapter(mAdapter);

                    mItemTouchHelperCallback = new SimpleItemTouchHelperCallback(mAdapter);
                    mItemTouchHelper = new ItemTouchHelper(mItemTouchHelperCallback);
                    mItemTouchHelper.attachToRecyclerView(mRecyclerView);
                } else {
                    mAdapter.update(groups, devices);
                }
                // Paused before the load finished: the next onResume loads again and starts it.
                if (!isResumed()) return;

                // Start timer to get online status
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                mTimer = new Timer();
                // The first run starts at once, then repeats every 10000 ms at a fixed rate.
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        // Connect to all devices to check status
                        synchronized (devices) {
                            for (int i = 0; i < devices.size(); i++) {
                                final Device device = devices.get(i);
                                if (!device.isTUTK()) {
                                    // Each device gets its own client with a 4 second connect
                                    // timeout; enqueue returns at once, so the loop never waits
                                    // for a reply.
                                    OkHttpClient client = new OkHttpClient();
                                    client.setConnectTimeout(4000, TimeUnit.MILLISECONDS);
                                    String url = "http://" + device.getIp() + ":" + device.getPort() + "/device_info.xml";
                                    Request okRequest = new Request.Builder()
                                            .url(url)
                                            .build();
                                    client.newCall(okRequest).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Request request, IOException e) {
                                            // Any connection failure, including the timeout, marks
                                            // the device offline.
                                            device.setIsOnline(false);
                                            mAdapter.safe_notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onResponse(Response response) throws IOException {
                                            // The body is closed to release the connection; only
                                            // status 200 counts as online, so a 404 or 500 marks
                                            // the device offline.
                                            response.body().close();
                                            device.setIsOnline(response.code() == HttpURLConnection.HTTP_OK);
                                            mAdapter.safe_notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    // TUTK devices are checked by UID through the pool instead of
                                    // over HTTP.
                                    checkIsOnline(device);
                                }
                            }
                        }
                    }
                }, 0, 10000);
            }
        }
    }

    /**
     * Runs one TUTK status check on the bounded pool and repaints the list when it finishes.
     */
    private void checkIsOnline(final Device device){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // With no network the device is marked offline without calling the TUTK library.
                if (!CommonUtils.isNetworkConnected(mContext)) {
                    device.setIsOnline(false);
                } else {
                    // The device's ip field is what this path passes as the UID; a result of 0 or
                    // more counts as online and any negative result as offline.
                    int checkResult = TUTK_p2p.getInstance().checkUID_IsOnline(device.getIp());
                    device.setIsOnline(checkResult >= 0 ? true : false);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Already on the UI thread here; the call posts one more notify through
                // runOnUiThread.
                mAdapter.safe_notifyDataSetChanged();
            }
        }.executeOnExecutor(threadPoolExecutor, new Void[0]);
    }



}
