package com.selvetix.vsviewer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Typed getters and setters over the app's default SharedPreferences, held in one static instance
 * that is created from the first Context passed in. Every write goes through apply. Each key has
 * its own default, which decides what callers see before anything is stored. The private protected
 * pair stores values encrypted with SecureUtils and decrypts them on read, logging any failure
 * instead of throwing.
 */
public class PreferenceUtils {

	private static final String TAG = PreferenceUtils.class.getSimpleName();

	private static final String KEY_SECRET_KEY = "magic";
	private static final String KEY_LEGACY_PREFERENCE_CONVERTED = "legacy_converted";
	private static final String KEY_GUIDE_FINISHED = "guide";
	private static final String KEY_GCM_TOKEN = "token";
	private static final String KEY_PLAYBACK_TIME_MILLIS = "playback_millis";
	private static final String KEY_EVENT_FILTER = "event_filter";

	private static final String KEY_VIDEO_COUNT = "video_count";
	/**
	 * Null until ensurePreferences first runs; every accessor calls that method before touching
	 * this field.
	 */
	private static SharedPreferences sPreferences;

	public static void setSecretKey(Context context, String secretKey) {
		ensurePreferences(context);
		sPreferences.edit().putString(KEY_SECRET_KEY, secretKey).apply();
	}

	public static String getSecretKey(Context context) {
		ensurePreferences(context);
		// Null until setSecretKey has stored a value.
		return sPreferences.getString(KEY_SECRET_KEY, null);
	}

	public static void setLegacyPreferenceConverted(Context context, boolean converted) {
		ensurePreferences(context);
		sPreferences.edit().putBoolean(KEY_LEGACY_PREFERENCE_CONVERTED, converted).apply();
	}

	public static boolean isLegacyPreferenceConverted(Context context) {
		ensurePreferences(context);
		return sPreferences.getBoolean(KEY_LEGACY_PREFERENCE_CONVERTED, false);
	}

	public static void setGuideFinished(Context context, boolean finished) {
		ensurePreferences(context);
		sPreferences.edit().putBoolean(KEY_GUIDE_FINISHED, finished).apply();
	}

	public static boolean isGuideFinished(Context context) {
		ensurePreferences(context);
		// Defaults to true, so with no stored flag the guide reads as already finished.
		return sPreferences.getBoolean(KEY_GUIDE_FINISHED, true);
	}
	

	private static void ensurePreferences(Context context) {
		if (sPreferences == null) {
			sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	/**
	 * A null or empty value removes the key, so a later read returns null. If encrypt throws,
	 * apply is never reached and the earlier stored value stays as it was.
	 */
	private static void setProtectedPreference(Context context, String key, String value) {
		ensurePreferences(context);
		try {
			SharedPreferences.Editor editor = sPreferences.edit();
			if (TextUtils.isEmpty(value)) {
				editor.remove(key);
			} else {
				editor.putString(key, SecureUtils.encrypt(context, value));
			}
			editor.apply();
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Returns null when the key is absent, when the stored text is empty, or when decrypt throws.
	 */
	private static String getProtectedPreference(Context context, String key) {
		ensurePreferences(context);
		String value = null;
		String encrypted = sPreferences.getString(key, null);
		if (TextUtils.isEmpty(encrypted) == false) {
			try {
				value = SecureUtils.decrypt(context, encrypted);
			} catch (Exception e) {
				LogUtils.e(TAG, e.getMessage(), e);
			}
		}
		return value;
	}

	public static void setVideoCount(Context context, int videoCount) {
		ensurePreferences(context);
		sPreferences.edit().putInt(KEY_VIDEO_COUNT, videoCount).apply();
	}

	public static int getVideoCount(Context context) {
		ensurePreferences(context);
		// Defaults to 1 when nothing has been stored.
		return sPreferences.getInt(KEY_VIDEO_COUNT, 1);
	}

	public static void setPlaybackMillis(Context context, long millis) {
		ensurePreferences(context);
		sPreferences.edit().putLong(KEY_PLAYBACK_TIME_MILLIS, millis).apply();
	}

	public static long getPlaybackMillis(Context context) {
		ensurePreferences(context);
		// With no stored value, the default is the current time at each call, so two calls can
		// return different numbers.
		return sPreferences.getLong(KEY_PLAYBACK_TIME_MILLIS, System.currentTimeMillis());
	}

	public static void setEventFilter(Context context, String eventFilter) {
		// Null or empty input is ignored, so the earlier filter stays and this method can't clear
		// it.
		if (TextUtils.isEmpty(eventFilter) == false) {
			ensurePreferences(context);
			sPreferences.edit().putString(KEY_EVENT_FILTER, eventFilter).apply();
		}
	}

	public static String getEventFilter(Context context) {
		ensurePreferences(context);
		return sPreferences.getString(KEY_EVENT_FILTER, null);
	}

	private static final String is_Force_4_3 = "_is_Force_4_3";

	public static void setIsForce4_3(Context context, boolean setting) {
		ensurePreferences(context);
		sPreferences.edit().putBoolean(is_Force_4_3, setting).apply();
	}

	public static boolean getIsForce4_3(Context context) {
		// always force 4:3
		return true;
	}

	private static final String IsAutoConnect = "IsAutoConnect";

	public static void setIsAutoConnect(Context context, boolean setting) {
		ensurePreferences(context);
		sPreferences.edit().putBoolean(IsAutoConnect, setting).apply();
	}

	public static boolean getIsAutoConnect(Context context) {
		ensurePreferences(context);
		return sPreferences.getBoolean(IsAutoConnect, false);
	}

	private static final String PreviousConnectedMacAddress = "PreviousConnectedMacAddress";

	public static void setPreviousConnectedMacAddress(Context context, String mac) {
		ensurePreferences(context);
		sPreferences.edit().putString(PreviousConnectedMacAddress, mac).apply();
	}

	public static String getPreviousConnectedMacAddress(Context context) {
		ensurePreferences(context);
		// Defaults to "" rather than null, so callers can test for emptiness without a null check.
		return sPreferences.getString(PreviousConnectedMacAddress, "");
	}

	private static final String CustomNotificationSoundPath = "CustomNotificationSoundPath";

	public static void setCustomNotificationSoundPath(Context context, String path) {
		ensurePreferences(context);
		sPreferences.edit().putString(CustomNotificationSoundPath, path).apply();
	}

	public static String getCustomNotificationSoundPath(Context context) {
		ensurePreferences(context);
		// Returns the literal "Default", not null, when no custom path has been stored.
		return sPreferences.getString(CustomNotificationSoundPath, "Default");
	}
}
