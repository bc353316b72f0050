/*
 * A GL surface that shows one natively decoded playback channel, chosen by mID, and can save its
 * current frame as an image file. setDataSource or reconnect opens the native connection with a
 * few retries and, on success, marks the view initialized so that deAlloc releases the native
 * side. On the GL thread, the renderer sets up native GL state whenever the surface size changes
 * and has native code draw each frame. drawBitmap only flags a capture under the renderer's lock;
 * the next frame reads the pixels, fixes their orientation and colour order, and hands the bitmap
 * to Widget.createImageFile.
 */
package com.selvetix.vsviewer.view.playback;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.view.Widget;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PlaybackVideoGLSurfaceView extends GLSurfaceView {
    /**
     * Number of extra attempts after a failed first try, so up to four connection calls; it is
     * also the count of one-second waits for decode bounds.
     */
    private static final int RETRY_LIMIT = 3;

    private int mID = 0;
    private boolean isInitialized = false;
    /**
     * Becomes true once an attempt has ended, whether by a refusal, by retries running out or by
     * the first drawn frame; a successful connect alone does not set it.
     */
    private boolean isSetUp = false;
    private boolean isCapture = false;
    private boolean isBigSizeImage = false;
    private static String TAG = PlaybackVideoGLSurfaceView.class.getSimpleName();

    private int mWidth = 0;
    private int mHeight = 0;

    private String channel = null;

    private Context context;

    private Renderer videoRenderer = null;

    private Widget.SnapshotCallback mCallback;

    private Bitmap screenShotBitmap;

    public PlaybackVideoGLSurfaceView(Context context, AttributeSet attr) {
        super(context, attr);
        videoRenderer = new Renderer();
        setRenderer(videoRenderer);
        this.context = context;
    }

    public Renderer getVideoRenderer(){
        return videoRenderer;
    }

    public void setVideoID(int id) {
        mID = id;

        // -1 is mapped to channel 0.
        if (mID == -1) {
            mID = 0;
        }
    }

    public int getVideoID() {
        return mID;
    }

    public boolean isSetUp(){
        return isSetUp;
    }

    public ConnectionResult setDataSource(String address, String userName, String password, boolean isHighQuality, int nPort) {
        ConnectionResult connectionResult = new ConnectionResult();

        connectionResult.resultCode = NativeCalls.connectionPlayback(mID, address, userName, password, nPort);
        // Authorization and channel-permission refusals return at once, with no retries and
        // without isInitialized, so deAlloc frees nothing for them.
        if (connectionResult.resultCode == ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED_ALTERNATIVE
                || connectionResult.resultCode == ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED
                || connectionResult.resultCode == ConnectionResult.This_Account_Can_NOT_See_The_Channel){
            isSetUp = true;

            return connectionResult;
        }

        // Any other failure is retried up to RETRY_LIMIT more times; if every attempt fails,
        // isInitialized stays false.
        if(connectionResult.resultCode != ConnectionResult.RESULT_CODE_OK){
            int retryCount=0;
            while (connectionResult.resultCode != ConnectionResult.RESULT_CODE_OK && retryCount<RETRY_LIMIT){
                connectionResult.resultCode = NativeCalls.connectionPlayback(mID, address, userName, password, nPort);
                retryCount++;
            }
            if(connectionResult.resultCode != ConnectionResult.RESULT_CODE_OK){
                isSetUp = true;
                return connectionResult;
            }
        }

        connectionResult.decodeWidth  = NativeCalls.getPbDecodeWidth(mID);
        connectionResult.decodeHeight = NativeCalls.getPbDecodeHeight(mID);

        // Wait for the decoder to report valid frame bounds
        int retryCount=0;
        // Up to three waits one second apart, so this call can block its caller for about three
        // seconds; an interrupt only cuts a wait short. Bounds still non-positive afterwards are
        // returned anyway, and the view is still marked initialized.
        while ((connectionResult.decodeWidth <= 0 || connectionResult.decodeHeight <= 0) && retryCount < RETRY_LIMIT) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            connectionResult.decodeWidth  = NativeCalls.getPbDecodeWidth(mID);
            connectionResult.decodeHeight = NativeCalls.getPbDecodeHeight(mID);

            retryCount++;
        }

        LogUtils.d(TAG, "Decode bounds ", mID, ": ", connectionResult.decodeWidth, ", ", connectionResult.decodeHeight);

        isInitialized = true;

        return connectionResult;
    }

    public void setInit(boolean isInitialized){
        this.isInitialized = isInitialized;
    }

    public void deAlloc() {
        // Native playback is freed at most once per initialization, while the context reference is
        // cleared every time.
        if(isInitialized){
            isInitialized = false;
            NativeCalls.dePlaybackAlloc(mID);
        }

        context = null;
    }

    public void drawBitmap(String channel, boolean isBigSizeImage){
        drawBitmap(channel, isBigSizeImage, null);
    }

    public void drawBitmap(String channel, boolean isBigSizeImage, Widget.SnapshotCallback callback){
        // onDrawFrame runs on the GL thread holding the renderer's lock
        synchronized (videoRenderer) {
            isCapture = true;
            this.channel = channel;
            this.isBigSizeImage = isBigSizeImage;
            // A null callback is allowed and is passed through to Widget.createImageFile.
            mCallback = callback;
        }
    }

    public void setScale(float sx, float sy){
        NativeCalls.setPlaybackScale(mID, sx, sy);
    }

    public void setCoordinate(float dx, float dy){
        NativeCalls.setPlaybackCoordinate(mID, dx, dy);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        // Each invalidate also keeps the surface below the window in Z order.
        setZOrderOnTop(false);
    }

    private class Renderer implements GLSurfaceView.Renderer {

        public synchronized void onDrawFrame(GL10 gl) {
            // Storage is set again to the last surface size before every draw, with the final flag
            // true here and false in onSurfaceChanged.
            NativeCalls.initPlaybackFrameStorage(mWidth, mHeight, mID, true);
            NativeCalls.playbackDisplay(mID);

            isSetUp = true;

            if (isCapture) {
                int readWidth = NativeCalls.getPbDecodeWidth(mID);
                int readHeight = NativeCalls.getPbDecodeHeight(mID);

                // With no valid decode bounds the capture request stays set and is tried again on
                // the next frame.
                if(readWidth <= 0 || readHeight <= 0)
                    return;

                // Four RGBA bytes per surface pixel, e.g. 1280x720 needs 3,686,400 bytes; the
                // pixels are read at surface size, while the decode size goes to the file as width
                // and height.
                ByteBuffer bb = ByteBuffer.allocateDirect(mWidth * mHeight * 4);
                bb.order(ByteOrder.nativeOrder());
                gl.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

                writeToSD(screenShot(bb, mWidth, mHeight), readWidth, readHeight, mCallback);

                isCapture = false;
                mCallback = null;
            }
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Native GL setup is redone on each size change, before storage is sized to the new
            // surface.
            NativeCalls.initPlaybackOpenGLes(mID);

            mWidth = width;
            mHeight = height;

            NativeCalls.initPlaybackFrameStorage(mWidth, mHeight, mID, false);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        private Bitmap screenShot(ByteBuffer b, int w, int h) {
            int screenshotSize = w * h;
            int[] pixelsBuffer = new int[screenshotSize];
            b.asIntBuffer().get(pixelsBuffer);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            // glReadPixels returns rows bottom-up; starting at the last row with stride -w writes
            // them top-down, flipping the image vertically into 16-bit RGB565.
            bitmap.setPixels(pixelsBuffer, screenshotSize-w, -w, 0, 0, w, h);
            short[] pixelsTempBuffer = new short[screenshotSize];
            ShortBuffer sb = ShortBuffer.wrap(pixelsTempBuffer);
            // The pixels come out as 16-bit values because the bitmap is RGB565, so the loop below
            // edits each packed pixel directly.
            bitmap.copyPixelsToBuffer(sb);
            // Swap the red and blue channels of each RGB565 pixel
            for(int i=0 ; i< screenshotSize ; ++i) {
                short v = pixelsTempBuffer[i];
                pixelsTempBuffer[i] = (short) (((v & 0x1f) << 11) | (v & 0x07e0) | ((v & 0xf800) >> 11));
            }
            sb.rewind();
            bitmap.copyPixelsFromBuffer(sb);

            return bitmap;
        }

        private void writeToSD(Bitmap bmp, int width, int height){
            writeToSD(bmp, width, height, null);
        }

        private void writeToSD(Bitmap bmp, int width, int height, Widget.SnapshotCallback callback){

            // A null or empty channel falls back to a fixed name with the big-size flag true;
            // otherwise the name and size flag stored by drawBitmap are used.
            if(TextUtils.isEmpty(channel))
                Widget.createImageFile(context, "examplecam", bmp, true, width, height, callback);
            else
                Widget.createImageFile(context, channel, bmp, isBigSizeImage, width, height, callback);
        }
    }

    public float getDownloadProgress(){
        // Buffered fraction for this view's channel, queried through mID rather than the
        // single-channel call.
        return NativeCalls.getPlaybackDownloadProgressByCH(0, mID);
    }

    public int reconnect(String host, String username, String password) {
        // Follows the same retry pattern as setDataSource, but only the two unauthorized codes
        // return early, there is no wait for decode bounds, and the bare code is returned.
        int result = NativeCalls.ReconnectPlayback(mID, host, username, password);

        if (result == ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED_ALTERNATIVE
                || result == ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED){
            isSetUp = true;

            return result;
        }

        if(result != ConnectionResult.RESULT_CODE_OK){
            int retryCount=0;
            while (result != ConnectionResult.RESULT_CODE_OK && retryCount < RETRY_LIMIT) {
                result = NativeCalls.ReconnectPlayback(mID, host, username, password);
                retryCount++;
            }

            if (result != ConnectionResult.RESULT_CODE_OK){
                isSetUp = true;
                return result;
            }
        }

        isInitialized = true;

        return result;
    }
}
