package com.selvetix.vsviewer.util;

import android.util.Log;

/**
 * Logging through android.util.Log. The Object parts of a message are joined in order, so callers
 * can pass numbers and flags without building strings themselves.
 */
public class LogUtils {

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    /**
     * Messages that matter when following a connection (requests, responses, parsed channels).
     */
    public static void critical(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, String message, Exception e) {
        Log.w(tag, String.valueOf(message), e);
    }

    public static void e(String tag, String message, Exception e) {
        Log.e(tag, String.valueOf(message), e);
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
