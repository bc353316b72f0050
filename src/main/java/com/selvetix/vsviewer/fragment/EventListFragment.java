/*
 * Lists events fetched from one device and lets the user pick one to return to the calling
 * activity. LoadEventTask sends an authenticated HTTP GET to the device's txt_search.cgi for the
 * filter's time range. It drops items whose channel or type the filter excludes, inserts a date
 * label row whenever the day changes, and swaps the finished list into the fragment on the main
 * thread. EventAdapter renders label rows and event rows from that list. A tap on an event row
 * puts the event's channel and date time into a RESULT_OK intent and finishes the activity.
 * updateEventFilter starts a new load only when the filter differs from the current one.
 */
package com.selvetix.vsviewer.fragment;

import selvetix.android.jni.NativeCalls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.Event;
import com.selvetix.vsviewer.EventFilter;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.activity.SettingActivity;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.LogUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uoi.android.dvr.R;

public class EventListFragment extends BaseFragment {
    /**
     * Logger tag
     */
    private static final String TAG = EventListFragment.class.getSimpleName();

    private Device mDevice;
    private EventFilter mEventFilter;
    /**
     * Holds label and event rows in display order; a successful load replaces it with a new list,
     * and the adapter reads it at bind time.
     */
    private ArrayList<Event> mEvents;
    private EventAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private TextView mEmptyView;

    public static EventListFragment newInstance(Device device) {
        EventListFragment fragment = new EventListFragment();
        Bundle args = new Bundle();
        args.putParcelable("device", device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = getArguments().getParcelable("device");
        mEventFilter = new EventFilter();
        // The default range is the last three days, which is 3 × 86,400,000 = 259,200,000 ms
        // before now.
        mEventFilter.setStartTime(System.currentTimeMillis() - 3 * DateUtils.DAY_IN_MILLIS);
        mEventFilter.setEndTime(System.currentTimeMillis());
        mEvents = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Context context = getActivity();
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mEmptyView = (TextView) view.findViewById(android.R.id.empty);

        // A load starts each time the view is created; its result reaches the list later in
        // onPostExecute.
        CommonUtils.executeAsyncTask(new LoadEventTask(context));

        view.findViewById(R.id.button_device_list).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        // CLEAR_TOP returns to an existing MainActivity in the task, clearing
                        // activities above it, instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
        view.findViewById(R.id.button_system_info).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), SettingActivity.class);
                        startActivity(intent);
                    }
                });
        view.findViewById(R.id.button_finish).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getActivity().finish();
                    }
                });
        return view;
    }

    public EventFilter getEventFilter() {
        return mEventFilter;
    }

    public void updateEventFilter(Context context, EventFilter eventFilter) {
        // Whether a reload is skipped depends on EventFilter.equals; a new filter also replaces
        // the current one before the task reads it.
        if (!mEventFilter.equals(eventFilter)) {
            mEventFilter = eventFilter;
            CommonUtils.executeAsyncTask(new LoadEventTask(context));
        }
    }

    /**
     * Builds the channel label first and passes it as the format argument of formatResId; for
     * channel 3, event_channel is formatted with 3 and that text fills the title's placeholder.
     */
    private static CharSequence getSpannableTitle(Context context, int formatResId,
                                                  int channel) {
        String title = context.getString(formatResId, context.getString(R.string.event_channel, channel));
        return new SpannableString(title);
    }

    /**
     * Being an inner class, it reads the outer mEvents on each call, so swapping the list and
     * calling notifyDataSetChanged is enough to refresh it.
     */
    public class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_LABEL = 0;
        private static final int VIEW_TYPE_EVENT = 1;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            View v;
            if (viewType == VIEW_TYPE_LABEL) {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_event_label, viewGroup, false);
                holder = new LabelViewHolder(v);
            } else {
                v = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.list_item_event_content, viewGroup, false);
                // All event rows share one click listener; onBindViewHolder stores the row
                // position in the container's tag so the listener can find the event.
                holder = new EventViewHolder(v);
                ((EventViewHolder) holder).mContainer.setOnClickListener(mOnItemClickListener);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Event event = mEvents.get(position);
            final int type = event.getEventType();
            // 0 marks a date label row
            if (type == Event.EVENT_TYPE_LABEL) {
                ((LabelViewHolder) holder).mDate.setText(event.getTitle());
            } else {
                EventViewHolder eventHolder = (EventViewHolder) holder;
                // Both ids stay 0 when the type matches no case; a 0 background takes the branch
                // below that clears the background.
                int iconResId = 0;
                int backgroundResId = 0;
                switch (type) {
                    // recording
                    case Event.EVENT_TYPE_RECORDING:
                        iconResId = R.drawable.ic_play_arrow_w_24dp;
                        backgroundResId = R.drawable.circle_event_recording;
                        break;

                    // alarm
                    case Event.EVENT_TYPE_ALARM:
                        iconResId = R.drawable.ic_warning_24px;
                        backgroundResId = R.drawable.circle_event_alram;
                        break;

                    // motion detection
                    case Event.EVENT_TYPE_MOTION_DETECTION:
                        iconResId = R.drawable.ic_run_24px;
                        backgroundResId = R.drawable.circle_event_motion_detection;
                        break;

                    // video lost
                    case Event.EVENT_TYPE_IMAGE_LOST:
                        iconResId = R.drawable.ic_error_24dp;
                        backgroundResId = R.drawable.circle_event_video_lost;
                        break;
                }
                eventHolder.mIcon.setImageResource(iconResId);
                if (backgroundResId == 0) {
                    // setBackground exists from API 16; older versions use the deprecated
                    // setBackgroundDrawable to clear it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        eventHolder.mIcon.setBackground(null);
                    } else {
                        eventHolder.mIcon.setBackgroundDrawable(null);
                    }
                } else {
                    eventHolder.mIcon.setBackgroundResource(backgroundResId);
                }
                eventHolder.mTitle.setText(event.getTitle());
                eventHolder.mTime.setText(event.getDisplayTime());
                // The position must be refreshed on every bind because recycled holders move
                // between positions.
                eventHolder.mContainer.setTag(position);
            }
        }

        @Override
        public int getItemCount() {
            return mEvents.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The label type alone picks the layout; every other type uses the event layout and
            // holder.
            return mEvents.get(position).getEventType() == Event.EVENT_TYPE_LABEL ?
                    VIEW_TYPE_LABEL : VIEW_TYPE_EVENT;
        }

        public class LabelViewHolder extends RecyclerView.ViewHolder {
            private TextView mDate;

            public LabelViewHolder(View v) {
                super(v);
                mDate = (TextView) v.findViewById(R.id.date);
            }
        }

        public class EventViewHolder extends RecyclerView.ViewHolder {
            private View mContainer;
            private ImageView mIcon;
            private TextView mTitle;
            private TextView mTime;

            public EventViewHolder(View v) {
                super(v);
                mContainer = v;
                mIcon = (ImageView) v.findViewById(R.id.icon);
                mTitle = (TextView) v.findViewById(R.id.title);
                mTime = (TextView) v.findViewById(R.id.time);
            }
        }
    }

    /**
     * Reads the row position from the tag set at bind time and returns that event's channel and
     * date time to the caller.
     */
    private View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = (Integer) view.getTag();
            Event event = mEvents.get(position);
            Intent result = new Intent();
            result.putExtra("channel_id", event.getChannel());
            result.putExtra("date_time", event.getDateTime());
            Activity activity = getActivity();
            // The activity can be null if the fragment is detached when the click arrives.
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
            }
        }
    };

    /**
     * Its own mEvents shadows the fragment field; it fills a fresh list off the main thread, so a
     * failed load never touches the list on screen.
     */
    private class LoadEventTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Used as the connect timeout: 30 × 1000 = 30,000 ms.
         */
        private static final int DEFAULT_TIMEOUT = 30 * 1000;
        /**
         * Compared against each item's "F" value to choose the event type; any other value is
         * skipped.
         */
        private static final String TYPE_RECORDING = "R";
        private static final String TYPE_ALARM = "A";
        private static final String TYPE_MOVING_DETECTION = "M";
        private static final String TYPE_IMAGE_LOST = "V";

        private Context context;
        // filled off the main thread and handed to the adapter in onPostExecute
        private ArrayList<Event> mEvents = new ArrayList<>();

        public LoadEventTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is dismissed in onPostExecute when the fragment is still attached.
            showProgressDialog(false);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean success = false;
            try {
                OkHttpClient client = new OkHttpClient();
                client.setConnectTimeout(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
                // Set API url, path, and query string
                String cgi = "txt_search.cgi";
                // The result goes into the key query parameter and is stripped from the logged
                // URL.
                String key = NativeCalls.GetHashKey(
                        mDevice.getUser(), mDevice.getPassword(context), cgi);

                String ip;
                // In P2P mode the request goes to the local host on the port TUTK_p2p maps;
                // otherwise it goes to the device's own address and port.
                if (TUTK_p2p.getInstance().isInP2pMode()) {
                    ip = "127.0.0.1";
                } else {
                    ip = mDevice.getIp();
                }

                int port;
                if (TUTK_p2p.getInstance().isInP2pMode()) {
                    port = TUTK_p2p.getInstance().GetMappedHttpPort();
                } else {
                    port = mDevice.getPort();
                }

                String url = "http://" + ip + ":" + port
                        + "/" + cgi + "?" + "start_time=" +
                        CommonUtils.formatSimpleDateTime(mEventFilter.getStartTime()) +
                        "&end_time=" +
                        CommonUtils.formatSimpleDateTime(mEventFilter.getEndTime()) +
                        "&key=" + key;

                // Basic auth value is Base64 of "user:password" in UTF-8; NO_WRAP keeps line
                // breaks out of the header value.
                String authorizationHeaderValue = "Basic " + Base64.encodeToString(
                        (mDevice.getUser() + ":" + mDevice.getPassword(context)).getBytes("UTF-8"),
                        Base64.NO_WRAP);
                Request okRequest = new Request.Builder()
                        .url(url)
                        .addHeader("AUTHORIZATION", authorizationHeaderValue)
                        .build();
                LogUtils.critical(TAG, "Send event request: ", url.replace("&key=" + key, ""));
                Response okResponse = client.newCall(okRequest).execute();
                int status = okResponse.code();
                // The body is read once, before the status check.
                String body = okResponse.body().string();
                LogUtils.d(TAG, "status: ", status);
                // Any status other than 200 leaves success false, which shows the download error
                // message.
                if (status == HttpURLConnection.HTTP_OK) {
                    mEvents.clear();

                    // An empty body counts as a successful load with no events, so the "no events"
                    // message is shown.
                    if (TextUtils.isEmpty(body)) {
                        return true;
                    }

                    // The server query carries only the time range; channel and type filtering
                    // happen here on each item.
                    ArrayList<Integer> channels = mEventFilter.getChannels();
                    JSONObject jsonObject = new JSONObject(body);
                    JSONArray array = jsonObject.getJSONArray("event");
                    final int length = array.length();
                    if (length > 0) {
                        String currentDate = null;
                        for (int i = 0; i < length; i++) {
                            Event event = new Event();
                            // The id is the index in the server array, so skipped items leave gaps
                            // in the ids.
                            event.setId(i);
                            try {
                                JSONObject item = (JSONObject) array.get(i);
                                int channel = Integer.parseInt(item.getString("I"));
                                // A continue inside the switch below also targets this for loop,
                                // so a disabled or unknown type skips the item.
                                if (!mEventFilter.isAllChannelsEnabled()
                                        && !channels.contains(channel)) {
                                    continue;
                                }
                                event.setChannel(channel);
                                String type = item.getString("F");
                                switch (type) {
                                    case TYPE_RECORDING:
                                        if (!mEventFilter.isRecordingEnabled()) {
                                            continue;
                                        }
                                        event.setEventType(Event.EVENT_TYPE_RECORDING);
                                        event.setTitle(getSpannableTitle(context,
                                                R.string.event_title_recording, channel));
                                        break;

                                    case TYPE_ALARM:
                                        if (!mEventFilter.isAlarmEnabled()) {
                                            continue;
                                        }
                                        event.setEventType(Event.EVENT_TYPE_ALARM);
                                        event.setTitle(getSpannableTitle(context,
                                                R.string.event_title_alarm2, channel));
                                        break;

                                    case TYPE_MOVING_DETECTION:
                                        if (!mEventFilter.isMovingDetectionEnabled()) {
                                            continue;
                                        }
                                        event.setEventType(Event.EVENT_TYPE_MOTION_DETECTION);
                                        event.setTitle(getSpannableTitle(context,
                                                R.string.event_title_moving_detection2, channel));
                                        break;

                                    case TYPE_IMAGE_LOST:
                                        if (!mEventFilter.isImageLostEnabled()) {
                                            continue;
                                        }
                                        event.setEventType(Event.EVENT_TYPE_IMAGE_LOST);
                                        event.setTitle(getSpannableTitle(context,
                                                R.string.event_title_image_lost2, channel));
                                        break;

                                    default:
                                        continue;
                                }
                                String dateTime = item.getString("T");
                                event.setDateTime(dateTime);
                                // The raw "T" string is kept for the result intent; the parsed
                                // calendar only feeds the display date and time.
                                Calendar calendar = CommonUtils.parseSimpleDateTime(dateTime);
                                event.setDisplayDate(CommonUtils.formatDisplayDate(calendar));
                                event.setDisplayTime(CommonUtils.formatDisplayTime(calendar));

                                // Insert a date label whenever the day changes
                                if (TextUtils.isEmpty(currentDate)
                                        || !currentDate.equals(event.getDisplayDate())) {
                                    // Only the previous item's date is compared, so the server
                                    // order decides grouping; dates A, A, B give label A, two
                                    // events, then label B and one event.
                                    currentDate = event.getDisplayDate();
                                    // A label row has only a title and the label type, which sends
                                    // it to LabelViewHolder.
                                    Event eventItem = new Event();
                                    eventItem.setTitle(currentDate);
                                    eventItem.setEventType(Event.EVENT_TYPE_LABEL);
                                    mEvents.add(eventItem);
                                }
                                mEvents.add(event);
                            } catch (JSONException | NumberFormatException ex) {
                                // A bad item, such as a missing field or a non-numeric channel, is
                                // logged and skipped while the rest of the array is still read.
                                LogUtils.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    }
                    // Also set when the array is empty, which leads to the "no events" message.
                    success = true;
                }
            } catch (Exception ex) {
                // Network errors, a non-JSON body or a missing "event" array end the load with
                // success false.
                LogUtils.e(TAG, ex.getMessage(), ex);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            Context context = getActivity();
            // The task can outlive the fragment's view, so nothing is touched unless it is still
            // attached to an activity.
            if (context != null && !isDetached()) {
                dismissProgressDialog();
                if (success) {
                    // Swaps in the new list before the adapter is notified or created, since the
                    // adapter reads the outer field.
                    EventListFragment.this.mEvents = mEvents;
                    if (!mEvents.isEmpty()) {
                        mEmptyView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        // Reuses the adapter when it is already set on the view; otherwise a new
                        // one is created and attached.
                        if (mAdapter != null && mRecyclerView.getAdapter() != null) {
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mAdapter = new EventAdapter();
                            mRecyclerView.setAdapter(mAdapter);
                        }
                    } else {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyView.setText(R.string.error_no_events);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure the list is hidden, but the old list stays in the outer field.
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setText(R.string.error_unable_to_download_events);
                    mEmptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
