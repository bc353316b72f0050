/*
 * Static helpers used across the app: running AsyncTasks in parallel or in order depending on API
 * level, checking network state, opening Wi-Fi settings, formatting and parsing dates, finding
 * channels in a list, saving a bitmap as JPEG, showing toasts and testing status strings. The date
 * helpers share a compact 14-digit yyyyMMddHHmmss form, which formatSimpleDateTime writes and
 * parseSimpleDateTime reads back, plus slashed and dashed display forms. The only shared state is
 * one SimpleDateFormat.
 */
package com.selvetix.vsviewer.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.selvetix.vsviewer.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import uoi.android.dvr.R;

public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();
    /**
     * SimpleDateFormat is not thread-safe, so calls to formatSimpleDateTime(long) from several
     * threads at once need outside synchronisation; it uses the default time zone.
     */
    private static final SimpleDateFormat SIMPLE_DATE_TIME_FORMATTER = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * On Honeycomb and later, plain execute runs tasks one at a time, so naming the thread pool
     * executor keeps tasks running in parallel there.
     */
    public static void executeAsyncTask(AsyncTask task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The serial executor runs queued tasks one at a time, in submission order.
     */
    public static void executeAsyncTaskSerially(AsyncTask task) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    /**
     * A null context gives false rather than throwing; a network that is only connecting also
     * counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean connected = false;
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
        }

        return connected;
    }

    public static void openWifiSetting(Context context) {
        if (context != null) {
            Intent wifiSettingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            wifiSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(wifiSettingIntent);
        }
    }

    public static String formatSimpleDateTime(long timeMills) {
        return SIMPLE_DATE_TIME_FORMATTER.format(new Date(timeMills));
    }

    /**
     * Builds the same 14-digit form by hand. Calendar months are zero-based, so month 0 becomes
     * "01" after the +1 and padding.
     */
    public static String formatSimpleDateTime(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder();
        sb.append(year)
                .append(formatTwoDigitNumber(month))
                .append(formatTwoDigitNumber(day))
                .append(formatTwoDigitNumber(hour))
                .append(formatTwoDigitNumber(min))
                .append(formatTwoDigitNumber(sec));
        return sb.toString();
    }

    /**
     * Renders yyyy/MM/dd HH:mm:ss in the default time zone, for example hour 9, minute 5 giving
     * "09:05".
     */
    public static String formatDisplayDateTime(long timeMills) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMills);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);

        return new StringBuilder()
                .append(year)
                .append("/")
                .append(formatTwoDigitNumber(month)).append("/")
                .append(formatTwoDigitNumber(day)).append(" ")
                .append(formatTwoDigitNumber(hour)).append(":")
                .append(formatTwoDigitNumber(min)).append(":")
                .append(formatTwoDigitNumber(sec))
                .toString();
    }

	/**
	 * Gives the same output as formatDisplayDateTime for the current moment.
	 */
	public static String formatDisplayDateTimeByCurrentMillis() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int sec = calendar.get(Calendar.SECOND);

		return new StringBuilder()
				.append(year)
				.append("/")
				.append(formatTwoDigitNumber(month)).append("/")
				.append(formatTwoDigitNumber(day)).append(" ")
				.append(formatTwoDigitNumber(hour)).append(":")
				.append(formatTwoDigitNumber(min)).append(":")
				.append(formatTwoDigitNumber(sec))
				.toString();
	}

    public static String formatDisplayDate(Calendar calendar) {
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb = new StringBuilder();
        sb.append(year)
                .append("-")
                .append(formatTwoDigitNumber(month))
                .append("-")
                .append(formatTwoDigitNumber(day));

        return sb.toString();
    }

    /**
     * The result starts with the date, giving "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDisplayTime(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        StringBuilder sb = new StringBuilder();
        sb.append(formatDisplayDate(calendar))
                .append(" ")
                .append(formatTwoDigitNumber(hour))
                .append(":")
                .append(formatTwoDigitNumber(min))
                .append(":")
                .append(formatTwoDigitNumber(sec));

        return sb.toString();
    }

    /**
     * Pads to at least two digits without cutting longer numbers: 7 gives "07" and 123 stays
     * "123".
     */
    public static String formatTwoDigitNumber(int number) {
        return String.format("%02d", number);
    }

    /**
     * Expects at least 14 leading digits. On any failure (short text, non-digits or null) the
     * error is logged and the current time is returned unchanged, because the calendar starts at
     * now. On success, milliseconds keep their current value.
     */
    public static Calendar parseSimpleDateTime(String simpleDateTime) {
        Calendar calendar = Calendar.getInstance();
        try {
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int min = 0;
            int sec = 0;

            year = Integer.parseInt(simpleDateTime.substring(0, 4));
            month = Integer.parseInt(simpleDateTime.substring(4, 6));
            day = Integer.parseInt(simpleDateTime.substring(6, 8));
            hour = Integer.parseInt(simpleDateTime.substring(8, 10));
            min = Integer.parseInt(simpleDateTime.substring(10, 12));
            sec = Integer.parseInt(simpleDateTime.substring(12, 14));

            // month - 1 converts to Calendar's zero-based month. The calendar is lenient by
            // default, so month 13 rolls over to January of the next year.
            calendar.set(year, month - 1, day, hour, min, sec);
        } catch (Exception e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return calendar;
    }

    /**
     * Returns the first channel with a matching id, or null when none matches; channels must be
     * non-null.
     */
    public static Channel getChannel(ArrayList<Channel> channels, int channelId) {
        Channel channel = null;
        for (Channel temp : channels) {
            if (temp.getId() == channelId) {
                channel = temp;
                break;
            }
        }
        return channel;
    }

    /**
     * Returns 0 when no channel matches, the same as a match in the first position.
     */
    public static int getChannelIndex(ArrayList<Channel> channels, int channelId) {
        int index = 0;

        int size = channels.size();
        for (int i = 0; i < size; i++) {
            Channel temp = channels.get(i);
            if (temp.getId() == channelId) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Keyed by channel id. If two channels share an id, the one later in the list is kept.
     */
    public static SparseArray<Channel> parseChannelList(ArrayList<Channel> channels) {
        SparseArray<Channel> result = new SparseArray<Channel>(channels.size());
        for (Channel c : channels) {
            result.append(c.getId(), c);
        }
        return result;
    }

    /**
     * A null bitmap returns false without touching the file. true is returned only after the
     * stream has been flushed and synced to storage. A failed close is only logged and does not
     * change the result.
     */
    public static boolean writeJpegFile(Bitmap imageToSave, File jpegFile) {
        boolean result = false;
        if (imageToSave != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(jpegFile);
                imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.getFD().sync();
                result = true;
            } catch (IOException e) {
                LogUtils.e(TAG, e.getMessage(), e);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        LogUtils.w(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return result;
    }

    public static void showSelectChannelToast(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.toast_select_channel_first, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showPtzNotSupportedToast(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.toast_ptz_not_supported, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null view counts as not visible; both INVISIBLE and GONE return false.
     */
    public static boolean isViewVisible(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Case-sensitive exact match against four failure labels; status must be non-null.
     */
    public static boolean isStatusMeanFail(String status) {
        return status.equals("N/A") || status.equals("Unlocked") || status.equals("Detached")
                || status.equals("Disk Invalid");
    }
}
