package com.selvetix.vsviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Selection frame of a video cell: a coloured border drawn along the edges of this view, which
 * VideoView and PlaybackVideoView lay over the video and show or hide with setRectangle.
 */
public class RectangleView extends View {
    private static final int FRAME_COLOR = Color.YELLOW;
    private static final float FRAME_WIDTH_DIP = 2f;

    private Paint paint = new Paint();

    public RectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(FRAME_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FRAME_WIDTH_DIP,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so the rectangle is inset by half its width to keep
        // the whole border inside the view.
        float inset = paint.getStrokeWidth() / 2f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
    }
}
