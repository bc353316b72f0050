/*
 * Gathers static helpers for the device viewer. Two reachability probes open short-timeout HTTP
 * connections to a device. A normaliser cleans up dotted IPv4 text. A snapshot writer saves a
 * bitmap as a uniquely named JPEG in the public Pictures folder and reports the outcome through
 * SnapshotCallback. Dialog builders turn HTTP or connection result codes into text. The probes do
 * blocking network work on the calling thread, which Android does not allow on the main thread.
 * The only state is the static zoom flag and the last snapshot directory, both shared across the
 * process.
 */
package com.selvetix.vsviewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.URLUtil;

import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.util.CommonUtils;
import com.selvetix.vsviewer.util.XMLParser;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uoi.android.dvr.R;

/**
 *  A common widget provides methods for connecting, capturing snapshots
 *  and building error dialogs of application.
 */
public class Widget
{
    public static final String TAG = Widget.class.getSimpleName();
    /**
     * Process-wide flag read and written through setZoomable and isZoomable; it starts false and
     * nothing here resets it.
     */
    private static boolean isZoomable = false;
    /**
     * Reassigned on every createImageFile call to the public Pictures directory.
     */
    static private File mPhotoDirectory = null;

    /**
     * Posting this runnable only requests a collection; System.gc does not guarantee that the
     * collector runs.
     */
    public static Runnable GarbageCollector = new Runnable() {
        @Override
        public void run() {
            System.gc();
        }
    };

    /**
     * Checks whether the device info XML at the given address is reachable and valid.
     */
    public static boolean isNVRAvaiable(String ip_address, String http_port) 
    {
        String Device_URL = "http://"+ip_address+":"+http_port+"/device_info.xml";
        boolean isUrlAvaiable = URLUtil.isHttpUrl(Device_URL);
        HttpURLConnection urlc = null;
        try{
            urlc = (HttpURLConnection) (new URL(Device_URL).openConnection());
            // The connect and read phases are each bounded to 3000 ms; a timeout throws, and the
            // catch below returns false.
            urlc.setConnectTimeout(3000);
            urlc.setReadTimeout(3000);
            
            urlc.connect();
            System.out.println(urlc.toString());
            // Any status other than 200 is logged and ends the check with false; the switch only
            // adds a console line for a few known codes.
            if (urlc.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                Log.e(TAG, "ResponseCode: "+urlc.getResponseCode());
                switch (urlc.getResponseCode())
                {
                    case HttpURLConnection.HTTP_OK:
                        System.out.println("OK!");
                    break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        System.out.println("HTTP_FORBIDDEN");
                    break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        System.out.println("HTTP_NOT_FOUND");
                    break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        System.out.println("HTTP_INTERNAL_ERROR");
                    break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        System.out.println("HTTP_GATEWAY_TIMEOUT");
                    break;
                }
                return false;
            }
        } catch (Exception e){

            // Any failure returns false, including a malformed URL from a bad address or port, a
            // refused connection or a timeout.
            e.printStackTrace(); 
            return false;
        } finally {
            // Runs on every path, including the returns above, so the probe connection is closed
            // before the XML is fetched a second time below.
            if (urlc != null) urlc.disconnect();
        }
        // A 200 status alone is not enough: the body, fetched again through XMLParser, must also
        // parse as device info with the expected fields.
        if (!isXmlHeaderCorrect(Device_URL)) isUrlAvaiable = false;
        return isUrlAvaiable;
    }
    
    /**
     * Fetches the URL through XMLParser and returns true only when the document parses and the
     * first AS_DEVICE_IDENTIFICATION element has non-null values for all five listed fields; a
     * document that fails to parse gives false.
     */
    private static boolean isXmlHeaderCorrect(String Device_URL)
    {
        boolean result = false;
        XMLParser parser = new XMLParser();
        String XML_Content = parser.getXmlFromUrl(Device_URL); // getting XML from URL
        Document doc = parser.getDomElement(XML_Content); // getting DOM element

        if (doc != null)
        {
            NodeList nodeList;
            nodeList = doc.getElementsByTagName("AS_DEVICE_IDENTIFICATION");
            // Only the first matching element is checked; any later ones are ignored.
            Element element = (Element) nodeList.item(0);
            if(parser.getValue(element, "MODEL_NAME") != null &&
                    parser.getValue(element, "FW_VERSION") != null &&
                    parser.getValue(element, "PRODUCT_CODE") != null &&
                    parser.getValue(element, "MODEL_CODE") != null &&
                    parser.getValue(element, "TOTAL_CHANNEL") != null)
            {
                result = true;
            }
        }
        
        return result;
    }

    public static String getIPFormat(String input) {
        String result = input;
        String split[] = input.replace('.', ',').split(",");

        if (split.length == 4) {
            int i = 0;

            for (i = 0; i < 4; i++) {
                int j = 0;
                String tmp = split[i];

                // A part that is not all digits, such as in a host name, leaves the input as it is.
                if (tmp.length() > 3 || !TextUtils.isDigitsOnly(tmp)) {
                    return input;
                }

                // A lone 0 is kept as it is, since stripping it would leave an empty part.
                if ((tmp.length() == 1) && (Integer.parseInt("" + tmp.charAt(0)) == 0))
                    continue;

                // Strip leading zeros
                for (j = 0; j < tmp.length(); j++) {
                    // The loop bound shrinks as tmp shortens, so a part never loses its last
                    // digit: 001 becomes 01 then 1, and 00 stops at 0.
                    if (Integer.parseInt("" + tmp.charAt(0)) == 0)
                        tmp= tmp.substring(1);
                }

                split[i] = tmp;
            }

            // Parts are rejoined with dots, whatever separator the input used.
            result = split[0] + "." + split[1] + "." + split[2] + "." + split[3];
        }
        return result;
    }

    /**
     * Probes the device's admin CGI path. Only a 401 answer counts as reachable; 200, any other
     * status, a timeout or any exception gives false.
     */
    public static boolean isMessoaAvaiable(String iPAddress, String iPPort) {
        boolean result = false;
        String Device_URL = "http://" + iPAddress + ":" + iPPort + "/cgi-bin/admin/param.cgi?";

        try {
            final HttpURLConnection connection = (HttpURLConnection) (new URL(Device_URL).openConnection());
            connection.setRequestMethod("GET");
            // Only the connect phase is bounded, at 2000 ms; no read timeout is set here.
            connection.setConnectTimeout(2000);

            // getResponseCode sends the request implicitly, so no explicit connect call is needed.
            final int responseCode = connection.getResponseCode();
            Log.i(TAG, responseCode + "");
            connection.disconnect();

            // The device asks for authorization when it is reachable
            result = (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) ? true : false;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Scales each axis independently to exactly width by height, so aspect ratio is kept only when
     * both factors match. For example, 640x480 to 320x240 gives 0.5 and 0.5, while 640x480 to
     * 320x320 gives 0.5 and about 0.67. The last argument turns bitmap filtering off.
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        int newSizeWidth = width;
        int newSizeHight = height;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scale_W = ((float) newSizeWidth) / bitmapWidth;
        float scale_H = ((float) newSizeHight) / bitmapHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scale_W, scale_H); // resize to newSize
        return Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
    }

    /**
     * Creates an JPG image file.
     *
     * @param channel channel name
     * @param bitmap bitmap
     */
    public static void createImageFile(Context context, String channel, Bitmap bitmap, boolean isBigSizeImage, int width, int height)
    {
        // Same as the full overload with no callback, so the outcome is not reported.
        createImageFile(context, channel, bitmap, isBigSizeImage, width, height, null);
    }

    /**
     * Creates an JPG image file.
     *
     * @param channel channel name
     * @param bitmap  bitmap
     * @param callback SnapshotCallback
     */
    public static void createImageFile(Context context, final String channel, Bitmap bitmap, boolean isBigSizeImage, int width, int height, SnapshotCallback callback)
    {
        // The file goes to the shared public Pictures directory; mkdir returns false when the
        // directory already exists, and its result is not checked here.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator;
        mPhotoDirectory = new File(path);
        mPhotoDirectory.mkdir();

        // The timestamp has one-second resolution, so two snapshots of the same channel within one
        // second would share a name without the loop below.
        String timeString = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
        String fileName = timeString + "_" + channel + ".jpg";
        File photoFile = new File(mPhotoDirectory, fileName);

        int count = 1;
        // Appends a counter until the name is free: if TIME_cam1.jpg exists it tries
        // TIME_cam1_1.jpg, then TIME_cam1_2.jpg, and so on.
        while (photoFile.exists()) {
            fileName = timeString + "_" + channel + "_" + count + ".jpg";
            photoFile = new File(mPhotoDirectory, fileName);
            count++;
        }
        
        // When the size differs, the bitmap is scaled with filtering to exactly width by height
        // and the caller's bitmap is recycled, so the caller must not draw it afterwards. When the
        // size already matches, the caller's bitmap is written and left alive.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            Bitmap temp = bitmap;
            // To resize image
            bitmap = Bitmap.createScaledBitmap(temp, width, height, true);
            temp.recycle();
        }
        
        boolean resultWrite = CommonUtils.writeJpegFile(bitmap, photoFile);

        // The callback fires synchronously on this thread before the media scan is requested, with
        // the final name including any counter suffix.
        if (resultWrite) {
            if (callback != null) {
                callback.onSnapshotComplete(channel, fileName);
            }

            // Asks the media scanner to index the new file so gallery apps can see it; no MIME
            // type is given and the completion listener does nothing.
            MediaScannerConnection.scanFile(
                    context,
                    new String[] {
                            path + fileName
                    },
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    }
            );
        } else if (callback != null) {
            // On a failed write the callback still gets the chosen name, though the file may not
            // exist.
            callback.onSnapshotFailed(channel, fileName);
        }
    }


    /**
     * Current time as text, in the same pattern that getFormatedTimeString uses.
     */
    public static String getTime() {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString();
    }

    /**
     * Formats the calendar's instant; DateFormat.format uses the default time zone, not the
     * calendar's own zone.
     */
    public static String getFormatedTimeString(Calendar time) {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", time.getTimeInMillis()).toString();
    }

    public static void setZoomable(boolean zoomable) {
        isZoomable = zoomable;
    }

    public static boolean isZoomable() {
        return isZoomable;
    }

    /**
     * Both methods are called on the thread that ran createImageFile, from within that call.
     */
    public static interface SnapshotCallback {
        /**
         * Invoked when a snapshot has been written.
         *
         * @param channel The channel name.
         * @param fileName The file name of the new picture.
         */
        public void onSnapshotComplete(String channel, String fileName);

        /**
         * Invoked when writing the snapshot failed.
         *
         * @param channel The channel name.
         * @param fileName The file name of the picture.
         */
        public void onSnapshotFailed(String channel, String fileName);
    }

    /**
     * Returns the builder unshown so callers can add to it before show(). The title is the app
     * name. The OK button's empty listener still closes the dialog, because AlertDialog buttons
     * dismiss by default.
     */
    public static AlertDialog.Builder createErrorDialog(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.app_name));
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        return builder;
    }

    /**
     * Turns a status into a short message. 400 and 401 both read Unauthorized, -999 reads as a
     * failure to read the response, and two ConnectionResult codes are handled too. Any other
     * value, including 200, gives an empty string.
     */
    public static String getResponse(int response_status) {
        String response_converted;
        switch (response_status) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                response_converted = "Unauthorized";
                break;

            case HttpURLConnection.HTTP_FORBIDDEN:
                response_converted = "Forbidden.";
                break;

            case HttpURLConnection.HTTP_NOT_FOUND:
                response_converted = "Not Found.";
                break;

            case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                response_converted = "Not Acceptable.";
                break;

            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                response_converted = "Request Time-Out.";
                break;

            case HttpURLConnection.HTTP_CONFLICT:
                response_converted = "Conflict.";
                break;

            case HttpURLConnection.HTTP_BAD_GATEWAY:
                response_converted = "Bad Gateway.";
                break;

            case HttpURLConnection.HTTP_UNAVAILABLE:
                response_converted = "Service Unavailable.";
                break;

            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                response_converted = "Gateway Timeout.";
                break;

            case ConnectionResult.RESULT_CODE_ERROR_BAD_PORT:
                response_converted = "Bad port number.";
                break;

            case ConnectionResult.RESULT_CODE_ERROR_CONNECT_REFUSED:
                response_converted = "Connection refused.";
                break;

            case -999:
                response_converted = "Failed to read response.";
                break;

            default:
                response_converted = "";
        }
        return response_converted;
    }

    /**
     * Replaces the message set by the two-argument builder with the message plus the status text
     * on a new line, e.g. 404 gives the message, a newline and Not Found.; an unmapped status
     * leaves a trailing newline.
     */
    public static AlertDialog.Builder createErrorDialog(Context context, String message, int response_status) {
        AlertDialog.Builder builder = createErrorDialog(context, message);

        builder.setMessage(message + "\n" + getResponse(response_status));

        return builder;
    }
}
