/*
 * Reads device entries kept in an older SharedPreferences layout, turns them into Device objects,
 * and can delete the files behind them. A count file holds how many per-device files exist, and
 * those files are numbered from zero. Keys inside each device file are localized resource strings
 * rather than fixed names. So each file is first matched to a language index by finding which
 * entry of the device_ip array holds a non-empty value, and that index then picks the key from
 * every other string array. Both public methods take their range of file numbers from the stored
 * count.
 */
package com.selvetix.vsviewer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.selvetix.vsviewer.Device;

import java.io.File;
import java.util.ArrayList;

import uoi.android.dvr.R;

public class LegacyPreferenceUtils {

	private static final String TAG = LegacyPreferenceUtils.class.getSimpleName();

	private static final String LEGACY_PREFERENCE_DEVICE_COUNT = "Device Count";
	private static final String LEGACY_PREFERENCE_DEVICE_COUNT_KEY = "Count";
	/**
	 * Per-device files are this prefix plus a zero-based index, e.g. "Device Infos 0", "Device
	 * Infos 1".
	 */
	private static final String LEGACY_PREFERENCE_DEVICE_PREFIX = "Device Infos ";

	/**
	 * Yields 0 when the count file or its key is absent, and then both public methods do nothing.
	 */
	private static int getDeviceCount(Context context) {
		SharedPreferences countPref = context.getSharedPreferences(LEGACY_PREFERENCE_DEVICE_COUNT, Context.MODE_PRIVATE);
		return countPref.getInt(LEGACY_PREFERENCE_DEVICE_COUNT_KEY, 0);
	}

	/**
	 * Returns null, not an empty list, when the count is zero or negative. Otherwise the list can
	 * be shorter than the count, because files with no recognized language are skipped and entries
	 * whose port fields fail to parse are logged and dropped.
	 */
	public static ArrayList<Device> getDevices(Context context) {
		ArrayList<Device> devices = null;
		int count = getDeviceCount(context);
		if (count > 0) {
			devices = new ArrayList<Device>();
			Resources res = context.getResources();
			SharedPreferences devicePref;
			int languageIndex;
			for (int i = 0; i < count; ++i) {
				devicePref = context.getSharedPreferences(LEGACY_PREFERENCE_DEVICE_PREFIX + i, Context.MODE_PRIVATE);
				// -1 means none of the localized ip keys has a value in this file, so the file is
				// skipped entirely.
				languageIndex = getLanguageIndex(res, devicePref);
				if (languageIndex >= 0) {
					try {
						Device device = new Device();
						device.setName(devicePref.getString(getLanguageString(res, R.array.device_name, languageIndex), null));
						device.setIp(devicePref.getString(getLanguageString(res, R.array.device_ip, languageIndex), null));
						// A missing port defaults to "", which makes parseInt throw
						// NumberFormatException; the catch below then drops the whole device.
						// Example: stored "80" gives 80, and a missing key drops the entry.
						device.setPort(Integer.parseInt(devicePref.getString(getLanguageString(res, R.array.device_port, languageIndex), "")));
						device.setRtspPort(Integer.parseInt(devicePref.getString(getLanguageString(res, R.array.device_rtsp_port, languageIndex), "")));
						device.setUser(devicePref.getString(getLanguageString(res, R.array.device_user, languageIndex), null));
						device.setPassword(context, devicePref.getString(getLanguageString(res, R.array.device_password, languageIndex), null));
						device.setStreamType(getStreamType(devicePref, res, languageIndex));
						device.setPushEnabled(getPushEnabled(devicePref, res, languageIndex));
						device.setMac(devicePref.getString(getLanguageString(res, R.array.device_mac, languageIndex), null));
						// Reached only after every setter above succeeded, so a partly filled
						// Device is never added.
						devices.add(device);
					} catch(NumberFormatException e) {
						LogUtils.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
		return devices;
	}

	/**
	 * Scans device_ip in array order, and the first key present with a non-empty value wins.
	 * Example: if the file has no value for entry 0 but has one for entry 1, the result is 1.
	 * Returns -1 when no entry matches.
	 */
	private static int getLanguageIndex(Resources res, SharedPreferences pref) {
		int index = -1;
		String[] ips = res.getStringArray(R.array.device_ip);
		int languageCount = ips.length;
		for (int i = 0; i < languageCount; ++i) {
			if (pref.contains(ips[i])) {
				if (TextUtils.isEmpty(pref.getString(ips[i], null)) == false) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * The index has no bounds check, so every array read with it must have at least as many
	 * entries as device_ip, or ArrayIndexOutOfBoundsException is thrown.
	 */
	private static String getLanguageString(Resources res, int id, int index) {
		String[] array = res.getStringArray(id);
		return array[index];
	}

	/**
	 * Falls back to STREAM_TYPE_SECONDARY when the value is missing, empty, or equal to none of
	 * the three labels. The comparison is exact and case-sensitive against the labels of the same
	 * language index.
	 */
	private static int getStreamType(SharedPreferences pref, Resources res, int languageIndex) {
		int streamType = Device.STREAM_TYPE_SECONDARY;
		String value = pref.getString(getLanguageString(res, R.array.device_stream, languageIndex), null);
		if (TextUtils.isEmpty(value) == false) {
			String primary = getLanguageString(res, R.array.device_stream_primary, languageIndex);
			String secondary = getLanguageString(res, R.array.device_stream_secondary, languageIndex);
			String tertiary = getLanguageString(res, R.array.device_stream_tertiary, languageIndex);
			if (value.equals(primary)) {
				streamType = Device.STREAM_TYPE_PRIMARY;
			} else if (value.equals(secondary)) {
				streamType = Device.STREAM_TYPE_SECONDARY;
			} else if (value.equals(tertiary)) {
				streamType = Device.STREAM_TYPE_TERTIARY;
			}
		}
		return streamType;
	}

	/**
	 * True only when the stored value equals the localized enabled label exactly. A missing value,
	 * an empty one, or any other text gives false.
	 */
	private static boolean getPushEnabled(SharedPreferences pref, Resources res, int languageIndex) {
		boolean enabled = false;
		String value = pref.getString(getLanguageString(res, R.array.device_push, languageIndex), null);
		if (TextUtils.isEmpty(value) == false) {
			String enableText = getLanguageString(res, R.array.device_push_enabled, languageIndex);
			if (value.equals(enableText)) {
				enabled = true;
			}
		}
		return enabled;
	}

	/**
	 * Deletes the XML files directly under <dataDir>/shared_prefs instead of going through the
	 * SharedPreferences API. It removes "Device Count.xml" first, then "Device Infos i.xml" for i
	 * from 0 to count-1. Results of delete are not checked, and nothing happens when the count is
	 * 0.
	 */
	public static void deleteLegacyPreferences(Context context) {
		int count = getDeviceCount(context);
		if (count > 0) {
			File file;
			String dataFolderPath = new StringBuilder(context.getApplicationInfo().dataDir).append(File.separator).append("shared_prefs").toString();
			String preferencePath = new StringBuilder(dataFolderPath).append(File.separator).append(LEGACY_PREFERENCE_DEVICE_COUNT).append(".xml").toString();
			file = new File(preferencePath);
			if (file.exists()) {
				file.delete();
			}
			for (int i = 0; i < count; ++i) {
				preferencePath = getPreferenceFilePath(dataFolderPath, i);
				file = new File(preferencePath);
				if (file.exists()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Example: id 2 gives "<dataFolderPath>/Device Infos 2.xml".
	 */
	private static String getPreferenceFilePath(String dataFolderPath, int id) {
		return new StringBuilder(dataFolderPath).append(File.separator).append(LEGACY_PREFERENCE_DEVICE_PREFIX).append(id).append(".xml").toString();
	}
}
