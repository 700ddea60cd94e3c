package com.smart.workshop.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indeterminate progress indicator: a spinning arc that redraws itself while it is shown.
 */
public class ProgressWheel extends View {

    /**
     * Time for one full turn, in milliseconds.
     */
    private static final long TURN_TIME = 1000;
    /**
     * Made once, because onDraw runs every frame.
     */
    private final Paint moPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF moBounds = new RectF();

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        moPaint.setStyle(Paint.Style.STROKE);
        moPaint.setStrokeCap(Paint.Cap.ROUND);
        // 4 dp converted to pixels: at density 2 the stroke is 8 px.
        moPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        moPaint.setColor(0xFF2196F3);
    }

    @Override
    protected void onDraw(Canvas foCanvas) {
        super.onDraw(foCanvas);
        // The arc is centred in the largest square that fits inside the padding and stroke.
        float lfInset = moPaint.getStrokeWidth() / 2;
        float lfWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float lfHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: 100 x 60 px, no padding, 8 px stroke: 60 / 2 - 4 = 26 px radius.
        float lfRadius = Math.min(lfWidth, lfHeight) / 2 - lfInset;
        // Too small to draw; no next frame is requested, so the loop stays stopped.
        if (lfRadius <= 0) {
            return;
        }
        float lfCenterX = getPaddingLeft() + lfWidth / 2;
        float lfCenterY = getPaddingTop() + lfHeight / 2;
        moBounds.set(lfCenterX - lfRadius, lfCenterY - lfRadius, lfCenterX + lfRadius, lfCenterY + lfRadius);
        // The angle follows the clock, so the speed does not depend on the frame rate.
        float lfAngle = (SystemClock.uptimeMillis() % TURN_TIME) * 360f / TURN_TIME;
        // Example: uptime 12,345 ms gives 345 ms, so 124.2 degrees; the 270-degree sweep leaves a
        // 90-degree gap.
        foCanvas.drawArc(moBounds, lfAngle, 270, false, moPaint);
        // A hidden view is not drawn, so the loop stops by itself and restarts with setVisibility.
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
