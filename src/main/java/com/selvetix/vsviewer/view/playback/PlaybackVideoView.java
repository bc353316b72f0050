/*
 * A FrameLayout that stacks an OpenGL playback surface, a bottom-right title overlay, a hidden
 * error icon and a hidden rectangle overlay. setDataSource connects the surface on a background
 * thread and shows the error icon when the connection fails. setPickedVideoDate starts a repeating
 * task that writes the channel label plus the current playback time into the title. Touch input
 * either only detects double taps or, when Widget.isZoomable() is true, drives pinch-zoom and
 * panning, pushing offset and scale into the surface after each handled event. deAlloc stops the
 * title task, releases the surface and sets the flag that isReleased reports and the connection
 * thread checks.
 */
package com.selvetix.vsviewer.view.playback;

import selvetix.android.jni.NativeCalls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.util.LogUtils;
import com.selvetix.vsviewer.view.RectangleView;
import com.selvetix.vsviewer.view.VideoView;
import com.selvetix.vsviewer.view.Widget;

import java.util.Calendar;

import uoi.android.dvr.R;

public class PlaybackVideoView extends FrameLayout {
    public final String TAG = PlaybackVideoView.class.getSimpleName();

    public static final int DOUBLE_TAP_CHECK_MILLIS = 300;
    /**
     * Duration of the overlay timeout;
     */
    private final int OVERLAY_TIMEOUT = 10000;

    /**
     * Message code that the handler turns into hideOverlay(false), the faded hide of the title
     * overlay.
     */
    private final int FADE_OUT = 1;

    private Context context = null;
    private String mPath = null;
    private String user = null;
    private String password = null;
    private String channel = null;
    public int mID = -1;
    private TextView videoTitle = null;
    private RelativeLayout infoLayout = null;
    private ImageView errorCamView = null;
    private RectangleView rectangleView = null;
    /**
     * Starts true because infoLayout is visible once the constructor finishes; showOverlay only
     * acts when this is false.
     */
    private boolean isShowingOverlay = true;
    private Calendar pickedTime = null;
    /**
     * Created with the default constructor, so it is bound to the Looper of the thread that builds
     * the view, and the title task runs on that thread.
     */
    private Handler videoTitleHandler = new Handler();
    private static final int UPDATE_DELAY = 500;
    private GLSurfaceView.Renderer videoRenderer = null;

    private Rect videoLoc = new Rect();
    /**
     * Static, so shared by every instance; it converts the native progress fraction into seconds
     * for the title time.
     */
    private static int playbackLength = 180; // in second
    /**
     * Besides FADE_OUT messages, showCameraDisableImage posts through this handler, so work
     * started on the connection thread reaches the view on the handler's thread.
     */
    private Handler handler =  new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case FADE_OUT: // hide overlay with the channel title
                    hideOverlay(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the current playback time as pickedTime plus playbackLength times the progress. For
     * example, progress 0.5 with 180 seconds gives pickedTime + 90 s. The clone keeps pickedTime
     * itself unchanged. The task re-posts itself every 500 ms until deAlloc removes it, and
     * pickedTime must be set before it first runs.
     */
    final Runnable updateVideoTitleTask = new Runnable() {
        @Override
        public void run() {
            float playingProgress = NativeCalls.getPlaybackPlayProgress();
            Calendar updatedTime = (Calendar) pickedTime.clone();
            // The cast truncates toward zero, so progress 0.337 gives 180 * 0.337 = 60.66 and the
            // title advances by 60 seconds.
            updatedTime.add(Calendar.SECOND, (int) (playbackLength * playingProgress));
            videoTitle.setText(channel + " " + Widget.getFormatedTimeString(updatedTime));
            videoTitleHandler.postDelayed(updateVideoTitleTask, UPDATE_DELAY);
        }
    };

    /**
     * Cleared when a second finger goes down, so a pinch never ends in a one-tap callback.
     */
    private boolean mSingleTap;
    /**
     * mFirstTouch and mFirstTouchTimeMillis hold the first tap of a possible double tap for
     * checkDoubleTap.
     */
    private boolean mFirstTouch;
    private long mFirstTouchTimeMillis;

    private PlaybackVideoGLSurfaceView glSurfaceView;
    private VideoView.OnScaleListener mOnScaleListener;
    private VideoView.OnOneTapListener mOnOneTapListener;

    public void setOnScaleListener(VideoView.OnScaleListener onScaleListener) {
        this.mOnScaleListener = onScaleListener;
    }

    public void setOnOneTapListener(VideoView.OnOneTapListener onOneTapListener) {
        this.mOnOneTapListener = onOneTapListener;
    }

    private ScaleGestureDetector mScaleDetector;
    /**
     * Cumulative zoom, clamped to 1..3 in onScale; the value 1 means not zoomed and makes
     * onTouchEvent reset the surface.
     */
    private float mScaleFactor = 1f;
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * mPosX and mPosY form the offset passed to setCoordinate; Y is changed by -dy, so its sign is
     * opposite to screen y.
     */
    private float mPosX;
    private float mPosY;

    private static final int INVALID_POINTER_ID = -1;

    private int mActivePointerId = INVALID_POINTER_ID;


    /**
     * With no bounds the surface fills the view.
     */
    public PlaybackVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    private boolean isDead;

    public boolean isReleased() {
        return isDead;
    }


    /**
     * Children are added as surface, info layout, error icon, rectangle, so later ones draw above
     * earlier ones.
     */
    public PlaybackVideoView(Context context, AttributeSet attrs, Rect videoBounds) {
        super(context, attrs);
        this.context = context;

        glSurfaceView = new PlaybackVideoGLSurfaceView(context, null);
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
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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

    /**
     * Builds a fresh surface separate from the glSurfaceView field; only the first such surface's
     * renderer is cached in videoRenderer.
     */
    private PlaybackVideoGLSurfaceView getGLSurfaceView() {
        PlaybackVideoGLSurfaceView glSurfaceView = new PlaybackVideoGLSurfaceView(context, null);
        if (videoRenderer == null) {
            videoRenderer = glSurfaceView.getVideoRenderer();
        }
        glSurfaceView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return glSurfaceView;
    }

    public void setPickedVideoDate(Calendar pickedTime) {
        this.pickedTime = pickedTime;
        // Posting runs the task at once, so the title shows the picked time right away and then
        // refreshes every 500 ms.
        videoTitleHandler.post(updateVideoTitleTask);
    }

    private class ScaleListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale factors multiply across events and are then clamped; for example 2.5 * 1.5 =
            // 3.75 becomes 3.0, and 0.8 becomes 1.
            mScaleFactor *= detector.getScaleFactor();
            // prevent from zooming out
            mScaleFactor = Math.max(1f, Math.min(mScaleFactor, 3.0f));

            if (mOnScaleListener != null) {
                // Reports true whenever the view is zoomed in.
                mOnScaleListener.onScaleStateChange(mScaleFactor != 1f);
            }

            // Thresholds are half the surface size. With a 1000 px wide surface, xThreshold is
            // 500, and the view resets if mPosX passes 600 or the scaled right edge falls below
            // 100. The edge test uses this view's width, not the surface's.
            int xThreshold = (int) (glSurfaceView.getWidth() * 0.5);
            int yThreshold = (int) (glSurfaceView.getHeight() * 0.5);
            if (mPosX + getWidth() * mScaleFactor < xThreshold * 0.2 || mPosX > xThreshold * 1.2 ||
                    mPosY + getHeight() * mScaleFactor < yThreshold * 0.2 || mPosY > yThreshold * 1.2) {
                resetOpenGL();
            }

            invalidate();
            return true;
        }
    }

    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        super.onSizeChanged(xNew, yNew, xOld, yOld);
    }

    public void setVideoLocation(Rect videoLocation) {
        if (videoLocation != null) {
            // The surface's layout params are changed in place; reRenderOpenGL then re-adds the
            // surface so the new size takes effect.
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
     * Removing and re-adding the surface puts it on top of the other children. The bringToFront
     * calls restore the overlays above it, leaving the error icon topmost.
     */
    private void reRenderOpenGL() {
        this.removeView(glSurfaceView);
        this.addView(glSurfaceView);
        glSurfaceView.invalidate();
        infoLayout.bringToFront();
        rectangleView.bringToFront();
        errorCamView.bringToFront();
    }

    private void showCameraDisableImage() {
        // The 100 ms delayed post moves the visibility change off the connection thread onto the
        // handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorCamView.setVisibility(View.VISIBLE);
                errorCamView.bringToFront();
            }
        }, 100L);
    }

    private VideoView.OnDoubleTapListener mOnDoubleTapListener;

    public void setOnDoubleTapListener(VideoView.OnDoubleTapListener onDoubleTapListener) {
        mOnDoubleTapListener = onDoubleTapListener;
    }

    /**
     * A down records its time; a second down within 300 ms fires the listener and clears the
     * pending tap, so a third tap starts a new pair. Downs at 1000 and 1250 ms fire (250 <= 300);
     * a second down at 1400 ms only restarts the timing.
     */
    private void checkDoubleTap() {
        if (mFirstTouch &&
                (System.currentTimeMillis() - mFirstTouchTimeMillis) <= DOUBLE_TAP_CHECK_MILLIS) {
            if (mOnDoubleTapListener != null) {
                mOnDoubleTapListener.onDoubleTap(PlaybackVideoView.this);
            }
            mFirstTouch = false;
        } else {
            mFirstTouch = true;
            mFirstTouchTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = super.onTouchEvent(event);
        // The superclass result is discarded, so by default this view consumes the event.
        result = true;
        int action = event.getAction();
        // Returning false for ACTION_DOWN means Android delivers no later events of that gesture
        // here, so only downs reach checkDoubleTap.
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
                    // Downs that arrive during a pinch do not count toward a double tap.
                    if (!mScaleDetector.isInProgress()) {
                        checkDoubleTap();
                    }
                    mSingleTap = true;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    final int pointerIndex = event.findPointerIndex(mActivePointerId);
                    final float x = event.getX(pointerIndex);
                    final float y = event.getY(pointerIndex);
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    // glide the image
                    int xThreshold = (int) (glSurfaceView.getWidth() * 0.5);
                    int yThreshold = (int) (glSurfaceView.getHeight() * 0.5);
                    // A move is applied only if the shifted offset keeps the scaled image inside
                    // the thresholds. On a rejected move the last touch point is kept, so dx
                    // builds up from the old point.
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
                            mPosY = glSurfaceView.getHeight() * (1 - mScaleFactor) / 2f;
                        }
                        invalidate();
                        mLastTouchX = x;
                        mLastTouchY = y;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    // A one-tap fires only when unzoomed and no second pointer went down during
                    // the gesture.
                    if (mScaleFactor == 1f && mSingleTap) {
                        if (mOnOneTapListener != null) {
                            mOnOneTapListener.onOneTap(PlaybackVideoView.this);
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // Extracts from the action bits the index of the pointer that went up.
                    final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = event.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = event.getX(newPointerIndex);
                        mLastTouchY = event.getY(newPointerIndex);
                        mActivePointerId = event.getPointerId(newPointerIndex);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                    mSingleTap = false;
                    break;
                default:
                    // Unhandled actions return false and skip the surface update below.
                    result = false;
                    break;
            }
            if (result) {
                // Unzoomed means the offset is forced back to zero; otherwise the current offset
                // and scale are pushed to the surface.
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
     * Only changes visibility when the overlay is hidden, so repeated calls are cheap.
     */
    private void showOverlay(int time) {
        if (!isShowingOverlay) {
            isShowingOverlay = true;
            infoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Programmatic hides fade out first; hides with fromUser true vanish at once.
     */
    private void hideOverlay(boolean fromUser) {
        isShowingOverlay = false;
        if (!fromUser) {
            infoLayout.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
        }
        infoLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The integer channel becomes a label through a string resource. A non-null title replaces
     * only the displayed text, while the label is kept for snapshots and the time task. The
     * surface gets its ID before the connection thread starts.
     */
    public void setDataSource(String path, String username, String pass, int channel,
                              int connId, int cellId, boolean isHQ, VideoView.ConnectionResultListener listener,
                              int port, String title) {

        mPath = path;
        user = username;
        password = pass;
        mID = connId;
        this.channel = context.getString(R.string.event_channel, channel);
        if (title != null) {
            videoTitle.setText(title);
        } else {
            videoTitle.setText(this.channel);
        }

        glSurfaceView.setVideoID(connId);

        final int cameraId = channel;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread because the connection call blocks until it has a result.
                ConnectionResult returnCode = glSurfaceView.setDataSource(mPath, user, password, isHQ, port);
                // The isDead check keeps the error icon from being scheduled after deAlloc.
                if (returnCode.resultCode != ConnectionResult.RESULT_CODE_OK && !isDead) {
                    showCameraDisableImage();
                }
                if (listener != null) {
                    // The listener always runs, on the worker thread, with success or failure
                    // codes, so its code must move any UI work to the main thread itself.
                    listener.onConnectionResult(PlaybackVideoView.this, cameraId, mID, cellId, returnCode);
                }
            }
        }).start();
    }

    public String getChannel() {
        return channel;
    }

    /**
     * The title task is removed first so it cannot query native progress during release; isDead is
     * set last.
     */
    public void deAlloc() {
        videoTitleHandler.removeCallbacks(updateVideoTitleTask);
        glSurfaceView.deAlloc();
        glSurfaceView.onPause();
        isDead = true;
    }

    public void drawBitmap(boolean isBigSizeImage) {
        // The channel label is passed along as the snapshot title.
        glSurfaceView.drawBitmap(channel, isBigSizeImage);
    }

    public void drawBitmap(boolean isBigSizeImage, Widget.SnapshotCallback callback) {
        glSurfaceView.drawBitmap(channel, isBigSizeImage, callback);
    }

    public boolean isSetUp() {
        return glSurfaceView.isSetUp();
    }

    /**
     * Sets zoom to 1 and the offset to zero in both this view and the surface, so the next pinch
     * starts from an unzoomed image.
     */
    public void resetOpenGL() {
        mScaleFactor = 1;
        glSurfaceView.setCoordinate(0f, 0f);
        glSurfaceView.setScale(mScaleFactor, mScaleFactor);
        mPosY = mPosX = 0;
    }

    public float getDownloadProgress() {
        return glSurfaceView.getDownloadProgress();
    }

    public void reconnect(String path) {
        mPath = path;
        //title for snapshot file
        channel = path;
        channel = channel.substring("nvev://".length());
        channel = channel.substring(channel.indexOf('/')+1);
        channel = channel.substring(0, 4);
        String strCh = channel.substring(2, 4);
        int nCh = Integer.parseInt(strCh);
        videoTitle.setText("CH" + (nCh+1));
        channel = "CH" + (nCh + 1);
        glSurfaceView.reconnect(mPath, user, password);
    }
}
