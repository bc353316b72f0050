/*
 * A two-page dialog that picks a playback date and then a time, and reports both to a listener as
 * a request code with a 1-based month. Page 0 is a calendar that marks the dates the hosting
 * MainActivity knows to have playback data. Clicking a day moves to the time page and, when a
 * device is known, asks the device over HTTP which recordings exist that day. The epoch millis
 * from that reply are kept in a concurrent set that the OkHttp callback thread fills and the UI
 * thread reads. They drive the "NO DATA" label and the colour of the time picker's wheels. OK on
 * the time page builds the result, stores it as the playback preference when asked, and dismisses.
 */
package com.selvetix.vsviewer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.MainActivity;
import com.selvetix.vsviewer.util.MyMultipleSelectionManager;
import com.selvetix.vsviewer.util.PreferenceUtils;
import com.selvetix.vsviewer.view.WrapContentViewPager;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uoi.android.dvr.R;

public class DateTimePickerFragment extends DialogFragment {
    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_CODE = "code";
    private static final String ARG_MILLIS = "millis";
    private static final String ARG_SET_PREFERENCE = "preference";

    private CalendarView mDatePicker;
    private TimePicker mTimePicker;
    private View mLayout_timepicker;
    private OnDateSetListener mListener;
    private Activity mContext;
    private Device mDevice;
    private TextView mTV_isTimeHasData;

    private PickerPagerAdapter mPickerPagerAdapter;
    private Button mOkBtn, mCancelBtn;
    private WrapContentViewPager mViewPager;
    private Calendar mSelectedDate;

    private int mCurrentIndex = 0;
    private int mCode;
    private long mMillis;
    private boolean mSetPreference;

    // epoch millis of the recordings found for the selected date, refreshed on each date selection
    private Set mHasTimeSet = new ConcurrentSkipListSet();

    /**
     * Starts from the stored playback time and writes the chosen time back to preferences on OK.
     */
    public static DateTimePickerFragment newInstance(Context context, int code) {
        return newInstance(code, PreferenceUtils.getPlaybackMillis(context), true);
    }

    /**
     * Starts from the given time and leaves the stored preference unchanged.
     */
    public static DateTimePickerFragment newInstance(int code, long millis) {
        return newInstance(code, millis, false);
    }

    public static DateTimePickerFragment newInstance(int code, long millis, boolean setPreference) {
        DateTimePickerFragment fragment = new DateTimePickerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        args.putLong(ARG_MILLIS, millis);
        args.putBoolean(ARG_SET_PREFERENCE, setPreference);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mPickerPagerAdapter = new PickerPagerAdapter();
        Bundle args = getArguments();
        if (null != args) {
            mCode = args.getInt(ARG_CODE);
            mMillis = args.getLong(ARG_MILLIS);
            mSetPreference = args.getBoolean(ARG_SET_PREFERENCE);
            // None of the newInstance factories put a "device" entry, so mDevice stays null unless
            // the caller adds that parcelable to the arguments. Without a device, clicking a day
            // makes no recording query.
            mDevice= args.getParcelable("device");

        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Seeding mSelectedDate from mMillis lets OK on the time page return the start date even
        // when no day was clicked.
        mSelectedDate = Calendar.getInstance();
        mSelectedDate.setTimeInMillis(mMillis);

        // A window feature has to be requested before the dialog's content view is set, which is
        // why this runs before the layout is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_date_time_picker, container, false);
        mViewPager = (WrapContentViewPager) view.findViewById(R.id.pager);
        mOkBtn = (Button) view.findViewById(R.id.okBtn);
        mCancelBtn = (Button) view.findViewById(R.id.cancelBtn);

        mViewPager.setAdapter(mPickerPagerAdapter);
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

                    @Override
                    public void onPageSelected(int position) {
                        // mCurrentIndex tells the OK button whether it should advance to the time
                        // page or finish.
                        mCurrentIndex = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) { }
                });

        mOkBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // On the date page OK only moves to the time page. The result is built
                        // only from page 1.
                        if (mCurrentIndex == 0) {
                            mViewPager.setCurrentItem(1);
                        } else {
                            int year = mSelectedDate.get(Calendar.YEAR);
                            // Calendar.MONTH is 0-based, so March (2) becomes 3 for the listener.
                            int monthOfYear = mSelectedDate.get(Calendar.MONTH) + 1; // it's zero-based
                            int dayOfMonth = mSelectedDate.get(Calendar.DAY_OF_MONTH);
                            int hour = mTimePicker.getCurrentHour();
                            int minute = mTimePicker.getCurrentMinute();

                            if (mSetPreference) {
                                Calendar calendar = Calendar.getInstance();
                                // monthOfYear - 1 turns the month back into Calendar's 0-based
                                // form. Seconds are set to 0, so picking 14:30 on 5 March stores 5
                                // March 14:30:00 local time.
                                calendar.set(year, monthOfYear - 1, dayOfMonth, hour, minute, 0);
                                PreferenceUtils.setPlaybackMillis(getActivity(), calendar.getTimeInMillis());
                            }
                            if (null != mListener) {
                                mListener.onDateSet(mCode,
                                        year,
                                        monthOfYear,
                                        dayOfMonth,
                                        hour,
                                        minute);
                            }

                            dismiss();
                        }
                    }
                });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mMillis);

        // The calendar and time layouts are inflated here without a parent. PickerPagerAdapter
        // then adds them to the pager, so both must exist before the pager builds its pages.
        mDatePicker= (CalendarView)getLayoutInflater(savedInstanceState).inflate(R.layout.datepicker, null);
        int selectedDayBackgroundColor = ContextCompat.getColor(getContext(), android.R.color.holo_red_light);
        mDatePicker.setSelectedDayBackgroundColor(selectedDayBackgroundColor);

        // Each day toggled in the selection manager is drawn selected, so these marks show which
        // dates have recordings, not which date is picked.
        MyMultipleSelectionManager selectionManager = new MyMultipleSelectionManager(null);
        mDatePicker.setSelectionManager(selectionManager);

        // mark every date that has playback data
        Set playbackDates = getActivity() instanceof MainActivity ? ((MainActivity) getActivity()).mHasPlaybackDataDateSet : new TreeSet();

        // Each entry is taken to be an epoch-millis Long. A host that is not a MainActivity gives
        // an empty set, and then no day is marked.
        for (Object epoch: playbackDates) {
            Long millis = (Long)epoch;
            Day d = new Day(new Date(millis));
            mDatePicker.getSelectionManager().toggleDay(d);
        }

        ((MyMultipleSelectionManager) mDatePicker.getSelectionManager()).setOnDayClickedListener(new MyMultipleSelectionManager.OnDayClickedListener() {
            @Override
            public void onDayClicked(Day day) {
                // The clicked day replaces the date from mMillis. Its month is again 0-based and
                // gets +1 for the query.
                mSelectedDate = day.getCalendar();

                mViewPager.setCurrentItem(1);
                if (mDevice != null) try {
                    queryHasDataTime(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH)+1, mSelectedDate.get(Calendar.DAY_OF_MONTH));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        mLayout_timepicker = getLayoutInflater(savedInstanceState).inflate(R.layout.timepicker, null);
        mTimePicker = (TimePicker) mLayout_timepicker.findViewById(R.id.timePicker);
        // Changing the time only re-reads mHasTimeSet and makes no new request.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateTimeUI();
                updateTimeColors();
            }
        });
        mTV_isTimeHasData = (TextView) mLayout_timepicker.findViewById(R.id.tvIsTimeHasData);

        mTimePicker.setIs24HourView(true);

        // set the stored time into the time picker
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        return view;

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The target fragment is the first choice of listener, but an activity that implements
            // OnDateSetListener replaces it. A target of the wrong type causes a
            // ClassCastException, which is rethrown with a clearer message.
            mListener = (OnDateSetListener) getTargetFragment();
            if (activity instanceof OnDateSetListener) {
                mListener = (OnDateSetListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDateSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener means a detached dialog reports no result, because the OK handler
        // checks for null.
        mListener = null;
    }

    private class PickerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Two pages, always: 0 is the date calendar and 1 is the time picker layout.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                container.addView(mDatePicker, 0);
                return mDatePicker;
            } else {
                container.addView(mLayout_timepicker, 1);
                return mLayout_timepicker;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeViewAt(0);
        }

    }

    public interface OnDateSetListener {
        void onDateSet(int requestCode, int year, int month, int day, int hour, int minute);
    }

    private void queryHasDataTime(int year, int month, int day) throws UnsupportedEncodingException {
        this.mHasTimeSet.clear();
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(5000, TimeUnit.MILLISECONDS);
        String url = "http://" + (TUTK_p2p.getInstance().isInP2pMode() ? "127.0.0.1" : mDevice.getIp())
                + ":" + (TUTK_p2p.getInstance().isInP2pMode() ? TUTK_p2p.getInstance().GetMappedHttpPort() : mDevice.getPort())
                + "/txt_rec_map.cgi?year="+year+"&month="+ month+ "&day="+day ;
        // HTTP Basic auth: "user:password" encoded as UTF-8 bytes, then Base64 on one line
        // (NO_WRAP), because a line break would corrupt the header.
        String authorizationHeaderValue = "Basic " + Base64.encodeToString((mDevice.getUser() + ":" + mDevice.getPassword(mContext)).getBytes(("UTF-8")), Base64.NO_WRAP);

        Request okRequest = new Request.Builder()
                .url(url)
                .addHeader("AUTHORIZATION", authorizationHeaderValue)
                .build();

        // enqueue runs the request off the UI thread and calls back on an OkHttp worker thread.
        // This is why the update methods post their work through runOnUiThread.
        client.newCall(okRequest)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // The set was cleared before the request, so on failure the label shows
                        // "NO DATA" for any hour.
                        updateTimeUI();
                        updateTimeColors();
                    }

                    @Override
                    public void onResponse(final Response response) throws IOException {
                        try {
                            JSONObject jsonObjectEvents = new JSONObject(response.body().string());
                            JSONArray jsonArrayEvent = jsonObjectEvents.getJSONArray("event");


                            for (int i = 0; i < jsonArrayEvent.length(); i++) {

                                JSONObject jsonEvent = jsonArrayEvent.getJSONObject(i);
                                // Only events whose "F" field is "R" count as recordings. Other
                                // event types are skipped.
                                if (jsonEvent.get("F").equals("R")) {

                                    //add unix time to mHasTimeSet unless it's already there
                                    mHasTimeSet.add(jsonEvent.getInt("U") * 1000L);
                                }
                            }
                            updateTimeUI();
                            updateTimeColors();

                        } catch (JSONException e) {
                            // A body that is not the expected JSON skips the UI refresh, so the
                            // label and colours keep their previous state.
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void updateTimeColors() {

        // The picker views may only be touched on the UI thread, and this is also called from the
        // network callback.
        mContext.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        setTimePickerTextColor();
                    }
                });
    }

    private void updateTimeUI() {

        mContext.runOnUiThread ( new Runnable() {

                @Override
                 public void run() {

                    // Only the hour is compared. Recordings at 14:05 and 14:50 both make hour 14
                    // count as having data, whatever minute is picked.
                    boolean hasDataAtTheSelectedTime = false;
                    Date d;
                    Calendar cal;

                    try {
                        for (Object epoch : mHasTimeSet) {

                            // Calendar.getInstance() uses the device's default time zone, so each
                            // timestamp is compared in local hours.
                            d = new Date((Long) epoch);
                            cal = Calendar.getInstance();
                            cal.setTime(d);

                             if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if ((cal.get(Calendar.HOUR_OF_DAY) == mTimePicker.getHour())) {
                                    hasDataAtTheSelectedTime = true;
                                    break;
                                }
                            } else {
                                if ((cal.get(Calendar.HOUR_OF_DAY) == mTimePicker.getCurrentHour())) {
                                    hasDataAtTheSelectedTime = true;
                                    break;
                                }

                            }

                        }
                    } catch (ConcurrentModificationException E) {
                    }

                    // An empty string hides the notice when the selected hour has at least one
                    // recording.
                    mTV_isTimeHasData.setText(hasDataAtTheSelectedTime ? "" : "NO DATA");
                }
            }   );

}


    // checks the hour currently selected in the time picker
    private boolean didTheHourHaveData(int hour) {

        // Returns true as soon as one stored timestamp, read as a local hour, equals the picker's
        // current hour, and false for an empty set.
        for (Object epoch: mHasTimeSet
             ) {
            Date d = new Date((Long)epoch);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);
            if ( cal.get(Calendar.HOUR_OF_DAY) == mTimePicker.getCurrentHour() )
            {
                return true;
            }
        }


        return false;
    }

    private boolean setTimePickerTextColor() {

        Resources system = Resources.getSystem();
        // The hour and minute wheels inside TimePicker are NumberPickers with framework ids. Their
        // numeric values are looked up by name at runtime.
        int hour_numberpicker_id = system.getIdentifier("hour", "id", "android");
        int minute_numberpicker_id = system.getIdentifier("minute", "id", "android");

        NumberPicker n_hour = (NumberPicker) mTimePicker.findViewById(hour_numberpicker_id);
        NumberPicker n_minute = (NumberPicker) mTimePicker.findViewById(minute_numberpicker_id);

        int count = n_hour.getChildCount();

        for (int i = 0; i < count; i++) {

            boolean hasData = this.didTheHourHaveData(i);

            Context tempContext = getContext();

            // getContext() is null once the fragment is detached, which can happen before a late
            // network reply arrives. Then nothing is coloured and false is returned.
            if (tempContext == null) {
                return false;
            }

            int color = 0;
            // Red marks an hour with recordings and gray one without, as decided by
            // didTheHourHaveData.
            if (hasData) {
                color = ContextCompat.getColor(tempContext, android.R.color.holo_red_dark);
            } else {
                color = ContextCompat.getColor(tempContext, android.R.color.darker_gray);
            }

            final View child = n_hour.getChildAt(i);
            final View child_minute = n_minute.getChildAt(i);

            // the wheel paint is private in NumberPicker, so it is reached by reflection
            if (child instanceof EditText) {
                // The paint and text colour are applied to both wheels at the first EditText child
                // found, and the method then returns true. It returns false when no child is an
                // EditText or when the reflection throws.
                try {
                    Field selectorWheelPaintField = n_hour.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(n_hour)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // invalidate() forces a redraw, because changing the Paint alone does not
                    // repaint the wheel.
                    n_hour.invalidate();


                    Field selectorWheelPaintField_minute = n_minute.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField_minute.setAccessible(true);
                    ((Paint) selectorWheelPaintField_minute.get(n_minute)).setColor(color);
                    ((EditText) child_minute).setTextColor(color);
                    n_minute.invalidate();
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.e("qqq", e.toString());
                } catch (IllegalAccessException e) {
                    Log.e("qqq", e.toString());
                } catch (IllegalArgumentException e) {
                    Log.e("qqq", this.toString());
                }


            }
        }
        return false;
    }

}
