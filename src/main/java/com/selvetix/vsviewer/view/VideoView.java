/*
 * One live video cell: a GL surface for the stream, with a title, an error icon and a selection
 * frame layered on top. setDataSource stores the credentials, sets the title and connects on a new
 * thread, showing the error icon on failure and reporting the result to a listener from that
 * thread. Touches drive taps, double taps and, when Widget.isZoomable() is true, pinch zoom and
 * panning, whose offset mPosX/mPosY and factor mScaleFactor are pushed to the surface after each
 * handled event. deAlloc releases the native channel and pauses rendering, and isReleased reports
 * it afterwards.
 */
package com.selvetix.vsviewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.util.LogUtils;

import uoi.android.dvr.R;

/**
 * Live video cell: the live twin of playback/PlaybackVideoView. It shows one live channel drawn by
 * VideoGLSurfaceView, with the channel title, an error icon when the connection fails and a
 * selection frame. The listener interfaces here are shared with PlaybackVideoView.
 */
public class VideoView extends FrameLayout {
    public final String TAG = VideoView.class.getSimpleName();

    /**
     * Largest gap between two ACTION_DOWN events that still counts as a double tap.
     */
    public static final int DOUBLE_TAP_CHECK_MILLIS = 300;

    /**
     * Called on the connection thread once setDataSource's connection attempt has finished.
     * index is the connection id (mID) and cellId the cell the view was placed in.
     */
    public interface ConnectionResultListener {
        void onConnectionResult(View videoView, int channelId, int index, int cellId, ConnectionResult result);
    }

    public interface OnDoubleTapListener {
        void onDoubleTap(View videoView);
    }

    public interface OnOneTapListener {
        void onOneTap(View videoView);
    }

    /**
     * isScaling is true while the video is zoomed in (zoom factor other than 1).
     */
    public interface OnScaleListener {
        void onScaleStateChange(boolean isScaling);
    }

    private Context context = null;
    private String mPath = null;
    private String user = null;
    private String password = null;
    private String channel = null;
    /**
     * Native connection index; -1 until setDataSource, and the surface maps -1 to 0.
     */
    public int mID = -1;
    private TextView videoTitle = null;
    private RelativeLayout infoLayout = null;
    private ImageView errorCamView = null;
    private RectangleView rectangleView = null;
    /**
     * Bound to the looper of the thread that builds the view, so work posted here from the
     * connection thread runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * mSingleTap is cleared when a second finger comes down, so a pinch does not end as a one-tap;
     * mFirstTouch and mFirstTouchTimeMillis hold the pending first tap of a double tap.
     */
    private boolean mSingleTap;
    private boolean mFirstTouch;
    private long mFirstTouchTimeMillis;

    private VideoGLSurfaceView glSurfaceView;
    private OnScaleListener mOnScaleListener;
    private OnOneTapListener mOnOneTapListener;
    private OnDoubleTapListener mOnDoubleTapListener;

    public void setOnScaleListener(OnScaleListener onScaleListener) {
        this.mOnScaleListener = onScaleListener;
    }

    public void setOnOneTapListener(OnOneTapListener onOneTapListener) {
        this.mOnOneTapListener = onOneTapListener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener onDoubleTapListener) {
        mOnDoubleTapListener = onDoubleTapListener;
    }

    private ScaleGestureDetector mScaleDetector;
    /**
     * Zoom factor, kept in 1 to 3, and pan offset in pixels, both sent to the surface; factor 1
     * with offset 0 means unzoomed.
     */
    private float mScaleFactor = 1f;
    private float mLastTouchX;
    private float mLastTouchY;
    private float mPosX;
    private float mPosY;

    private static final int INVALID_POINTER_ID = -1;

    /**
     * Pointer whose movement drives panning; INVALID_POINTER_ID between gestures.
     */
    private int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Set by deAlloc; the connection thread checks it before showing the error icon.
     */
    private boolean isDead;

    public boolean isReleased() {
        return isDead;
    }

    /**
     * A null videoBounds makes the surface fill the cell; otherwise it gets that fixed size,
     * centred. Children are added surface, title, error icon, frame, which is also their drawing
     * order.
     */
    public VideoView(Context context, AttributeSet attrs, Rect videoBounds) {
        super(context, attrs);
        this.context = context;

        glSurfaceView = new VideoGLSurfaceView(context, null);
        LayoutParams params = null;
        if (videoBounds != null) {
            params = new LayoutParams(videoBounds.width(), videoBounds.height());
        } else {
            params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.gravity = Gravity.CENTER;
        glSurfaceView.setLayoutParams(params);
        this.addView(glSurfaceView);

        videoTitle = new TextView(context, null);
        videoTitle.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        videoTitle.setTextColor(Color.WHITE);
        videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        videoTitle.setEllipsize(TextUtils.TruncateAt.END);
        videoTitle.setSingleLine(true);

        infoLayout = new RelativeLayout(context, null);
        infoLayout.setLayoutParams(new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

        infoLayout.setPadding(5, 0, 5, 0);
        infoLayout.addView(videoTitle);
        this.addView(infoLayout);

        // set error image view, but hide it by default
        errorCamView = new ImageView(context, null);
        errorCamView.setImageResource(R.drawable.ic_error_red_48dp);
        errorCamView.setVisibility(View.GONE);
        this.addView(errorCamView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        rectangleView = new RectangleView(context, null);
        params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rectangleView.setLayoutParams(params);
        rectangleView.setVisibility(View.GONE);
        this.addView(rectangleView);

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        isDead = false;
    }

    private class ScaleListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        /**
         * Example: factor 2.5 times a gesture step of 1.5 gives 3.75, clamped to 3; a step of 0.3
         * from 2 gives 0.6, clamped to 1. The listener is called on every step, not only when the
         * state flips.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The zoom is clamped to the range 1 to 3.
            mScaleFactor *= detector.getScaleFactor();
            // prevent from zooming out
            mScaleFactor = Math.max(1f, Math.min(mScaleFactor, 3.0f));

            if (mOnScaleListener != null) {
                mOnScaleListener.onScaleStateChange(mScaleFactor != 1f);
            }

            // Zoom resets if the image drifts too far out of the surface.
            int xThreshold = (int) (glSurfaceView.getWidth() * 0.5);
            int yThreshold = (int) (glSurfaceView.getHeight() * 0.5);
            // Example: surface and cell 400 wide at factor 2 give xThreshold 200, so the zoom
            // resets when mPosX + 800 < 40 or mPosX > 240; the height and mPosY are tested the
            // same way.
            if (mPosX + getWidth() * mScaleFactor < xThreshold * 0.2 || mPosX > xThreshold * 1.2 ||
                    mPosY + getHeight() * mScaleFactor < yThreshold * 0.2 || mPosY > yThreshold * 1.2) {
                resetOpenGL();
            }

            // The new factor reaches the surface only after the event is handled, in onTouchEvent.
            invalidate();
            return true;
        }
    }

    /**
     * Null or an unchanged size does nothing; otherwise the surface's own layout params are
     * resized in place and the surface re-added so the change takes effect.
     */
    public void setVideoLocation(Rect videoLocation) {
        if (videoLocation != null) {
            LayoutParams params = (LayoutParams) glSurfaceView.getLayoutParams();
            if (videoLocation.width() != params.width || videoLocation.height() != params.height) {
                LogUtils.d(TAG, "original bounds: ", params.width, ", ", params.height);
                LogUtils.d(TAG, "new bounds: ", videoLocation.width(), ", ", videoLocation.height());
                params.width = videoLocation.width();
                params.height = videoLocation.height();
                reRenderOpenGL();
            }
        }
    }

    /**
     * Re-adding puts the surface last, above the other children, so the overlays are raised again
     * afterwards; the error icon ends up topmost.
     */
    private void reRenderOpenGL() {
        this.removeView(glSurfaceView);
        this.addView(glSurfaceView);
        glSurfaceView.invalidate();
        infoLayout.bringToFront();
        rectangleView.bringToFront();
        errorCamView.bringToFront();
    }

    /**
     * Called from the connection thread, so the change is posted to handler and runs 100 ms later.
     */
    private void showCameraDisableImage() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorCamView.setVisibility(View.VISIBLE);
                errorCamView.bringToFront();
            }
        }, 100L);
    }

    /**
     * Example: a DOWN at 0 ms arms a first tap; a DOWN at 250 ms fires onDoubleTap and disarms;
     * had it come at 400 ms, it would instead re-arm with 400 as the new first tap.
     */
    private void checkDoubleTap() {
        if (mFirstTouch &&
                (System.currentTimeMillis() - mFirstTouchTimeMillis) <= DOUBLE_TAP_CHECK_MILLIS) {
            if (mOnDoubleTapListener != null) {
                mOnDoubleTapListener.onDoubleTap(VideoView.this);
            }
            mFirstTouch = false;
        } else {
            mFirstTouch = true;
            mFirstTouchTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super's result is ignored; result is false only when zoom is off or for an action not
        // handled below.
        boolean result = super.onTouchEvent(event);
        result = true;
        int action = event.getAction();
        // Returning false here means later events of the gesture are not delivered (the tap goes on
        // to the cell). Only ACTION_DOWN is needed for the double-tap check.
        if (!Widget.isZoomable()) {
            result = false;
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    checkDoubleTap();
                    break;
                default:
                    break;
            }
        } else {
            // Let the ScaleGestureDetector inspect all events.
            mScaleDetector.onTouchEvent(event);
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = event.getPointerId(0);
                    // A finger landing during a pinch is not counted toward a double tap.
                    if (!mScaleDetector.isInProgress()) {
                        checkDoubleTap();
                    }
                    mSingleTap = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Only the tracked pointer drives panning.
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);
                    // Example: surface and cell 400 by 300 at factor 2 give thresholds 200 and
                    // 150, so a move is kept only while the new mPosX stays in -600 to 200 and the
                    // new vertical offset in -450 to 150; that offset runs opposite to touch y.
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // glide the image
                    int xThreshold = (int) (glSurfaceView.getWidth() * 0.5);
                    int yThreshold = (int) (glSurfaceView.getHeight() * 0.5);
                    // The move is applied only if the image would still overlap the surface's
                    // center half.
                    if (!(mPosX + dx + getWidth() * mScaleFactor < xThreshold
                            || mPosX + dx > xThreshold
                            || mPosY - dy + getHeight() * mScaleFactor < yThreshold
                            || mPosY - dy > yThreshold)) {
                        // pan the zoomed image
                        if (!mScaleDetector.isInProgress() && mScaleFactor != 1f) {
                            mPosX += dx;
                            mPosY -= dy;
                        } else {
                            // scaling or not zoomed: keep the image centered
                            mPosX = glSurfaceView.getWidth() * (1 - mScaleFactor) / 2f;
                            // Example: a 400 by 300 surface at factor 1.5 gives mPosX -100 and
                            // mPosY -75, the offset that centres the enlarged image; at factor 1
                            // both are 0.
                            mPosY = glSurfaceView.getHeight() * (1 - mScaleFactor) / 2f;
                        }
                        invalidate();
                        // The last point advances only when a move passed the bounds test, so
                        // refused drag distance is measured again on the next move.
                        mLastTouchX = x;
                        mLastTouchY = y;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    // Only unzoomed one-finger taps count; each UP of a double tap also reaches
                    // onOneTap, so listeners may get both callbacks.
                    if (mScaleFactor == 1f && mSingleTap) {
                        if (mOnOneTapListener != null) {
                            mOnOneTapListener.onOneTap(VideoView.this);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // The remaining finger takes over and its position becomes the new base,
                        // so panning does not jump.
                        mLastTouchX = event.getX(newPointerIndex);
                        mLastTouchY = event.getY(newPointerIndex);
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger means a pinch, so this gesture will not report a one-tap on
                    // release.
                    mSingleTap = false;
                    break;
                default:
                    // Unhandled actions skip the push to the surface and return false.
                    result = false;
                    break;
            }
            if (result) {
                // An unzoomed state always sends factor 1 and offset 0 through resetOpenGL,
                // clearing any leftover offset; otherwise the current offset and factor go to
                // native rendering.
                if (mScaleFactor == 1f) {
                    resetOpenGL();
                } else {
                    glSurfaceView.setCoordinate(mPosX, mPosY);
                    glSurfaceView.setScale(mScaleFactor, mScaleFactor);
                }
            }
        }
        return result;
    }

    public void setRectangle(final boolean isOn) {
        if (isOn) {
            rectangleView.setVisibility(View.VISIBLE);
        } else {
            rectangleView.setVisibility(View.GONE);
        }
    }

    /**
     * Connects to the live stream at path on a background thread, so the listener is called on
     * that thread, not the UI thread. channel is the channel number (1-based, for the title),
     * connId the native channel index used by NativeCalls and kept in mID, port the port
     * handed to the native connection.
     */
    public void setDataSource(String path, String username, String pass, int channel,
                              int connId, int cellId, final ConnectionResultListener listener,
                              int port, String title) {

        // These fields are set before the thread starts, and it reads them.
        mPath = path;
        user = username;
        password = pass;
        mID = connId;
        // This formatted channel string names snapshots in drawBitmap even when a title overrides
        // what is shown.
        this.channel = context.getString(R.string.event_channel, channel);
        if (title != null) {
            videoTitle.setText(title);
        } else {
            videoTitle.setText(this.channel);
        }

        // The surface needs the index before the thread connects, since its setDataSource uses it.
        glSurfaceView.setVideoID(connId);

        final int cameraId = channel;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ConnectionResult returnCode = glSurfaceView.setDataSource(mPath, user, password, port);
                // isDead skips the error icon for a view released before the attempt ended; the
                // listener is still called.
                if (returnCode.resultCode != ConnectionResult.RESULT_CODE_OK && !isDead) {
                    showCameraDisableImage();
                }
                if (listener != null) {
                    // mID is read when the result arrives, not when the thread started.
                    listener.onConnectionResult(VideoView.this, cameraId, mID, cellId, returnCode);
                }
            }
        }).start();
    }

    /**
     * Native release first, then onPause stops the GL thread; isDead goes true last.
     */
    public void deAlloc() {
        glSurfaceView.deAlloc();
        glSurfaceView.onPause();
        isDead = true;
    }

    /**
     * Only arms the capture; the file is written from the GL thread after a later frame.
     */
    public void drawBitmap(boolean isBigSizeImage, Widget.SnapshotCallback callback) {
        glSurfaceView.drawBitmap(channel, isBigSizeImage, callback);
    }

    /**
     * Back to unzoomed: factor 1 and offset 0, both here and in native rendering.
     */
    private void resetOpenGL() {
        mScaleFactor = 1;
        glSurfaceView.setCoordinate(0f, 0f);
        glSurfaceView.setScale(mScaleFactor, mScaleFactor);
        mPosY = mPosX = 0;
    }
}
