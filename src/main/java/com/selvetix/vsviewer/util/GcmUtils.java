/*
 * Registers and unregisters a device with the push app server. transact fetches an instance ID
 * token and builds a form with the platform type, the device's MAC and an app code. It sends the
 * form to the base URL with the token appended, using POST to register and DELETE to unregister.
 * Only HTTP 200 counts as success. Token fetch and request both block on network I/O, so callers
 * run them off the main thread, as RegistrationIntentService does.
 */
package com.selvetix.vsviewer.util;

import android.content.Context;
import android.text.TextUtils;

import com.selvetix.vsviewer.Device;
import com.google.android.gms.iid.InstanceID;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GcmUtils {
    private static final String TAG = GcmUtils.class.getSimpleName();
    private static final String APP_SERVER_BASE_URL = "https://api.pushserver.example/PushMessage/v1/mobile/";
    private static final String FORM_KEY_TYPE = "type";
    private static final String FORM_VALUE_TYPE_ANDROID = "Android";
    private static final String FORM_KEY_DEVICE_ID = "deviceID";

    private static final String FORM_KEY_APP_CODE = "appcode";
    private static final String FORM_VALUE_APP_CODE_DEFAULT = "YOUR_APP_CODE";

    /**
     * Blocks while fetching the token; returns null on IOException, which transact treats as
     * failure.
     */
    public static String getToken(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        String token = null;
        try {
            token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        } catch (IOException e) {
            LogUtils.e(TAG, e.getMessage(), e);
        }
        return token;
    }

    public static boolean register(Context context, Device device) {
        return transact(context, device, true);
    }

    public static boolean unregister(Context context, Device device) {
        return transact(context, device, false);
    }

    /**
     * Returns false for an empty token, a null device, a network error or any code other than 200,
     * including other 2xx codes.
     */
    private static boolean transact(Context context, Device device, boolean register) {
        boolean result = false;

        String token = getToken(context);
        if (!TextUtils.isEmpty(token)) {
            if (device != null) {
                String url = APP_SERVER_BASE_URL + token;
                FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                formBuilder.add(FORM_KEY_TYPE, FORM_VALUE_TYPE_ANDROID);
                formBuilder.add(FORM_KEY_DEVICE_ID, device.getMac());
                formBuilder.add(FORM_KEY_APP_CODE, FORM_VALUE_APP_CODE_DEFAULT);
                RequestBody formBody = formBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                if (register) {
                    requestBuilder.post(formBody);
                } else {
                    requestBuilder.delete(formBody);
                }

                Request request = requestBuilder.build();

                // A new client is created for every call, so no connection or configuration is
                // shared between requests.
                OkHttpClient client = new OkHttpClient();
                try {
                    final Response response = client.newCall(request).execute();
                    int code = response.code();
                    // Reading the body as a string consumes and closes it.
                    String body = response.body().string();

                    LogUtils.d(TAG, "code: ", code);
                    LogUtils.critical(TAG, "response: ", body);

                    if (code == HttpURLConnection.HTTP_OK) {
                        result = true;
                    } else {
                        result = false;
                    }
                } catch (IOException e) {
                    LogUtils.e(TAG, e.getMessage(), e);
                }
            }
        }

        return result;
    }
}
