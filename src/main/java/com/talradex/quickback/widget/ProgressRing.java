/*
 * Draws a track circle and, over it, an arc whose share of the full circle is curProgress divided
 * by the maximum progress. setCurProgress runs a ValueAnimator that raises curProgress and redraws
 * on each step; setProgress(0), hiding the view and detaching it all cancel that animator through
 * stopFilling.
 */
package com.talradex.quickback.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.talradex.quickback.R;

/**
 * A ring that fills while the speed-up is being prepared. progress is the ring's maximum;
 * setCurProgress(start) starts filling from start towards 90% of that maximum. Java so that
 * Kotlin callers can write both {@code ring.progress = 0} and {@code ring.setProgress(0)}.
 */
public class ProgressRing extends View {
    private static final long FILL_DURATION = 6000L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private float curProgress;
    private ValueAnimator animator;

    public ProgressRing(Context context) {
        this(context, null);
    }

    public ProgressRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.ring_track));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(width);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public int getProgress() {
        return progress;
    }

    /** Sets the maximum. 0 empties the ring and stops the filling. */
    public void setProgress(int progress) {
        this.progress = Math.max(0, progress);
        // A non-zero maximum leaves a running fill alone: it keeps heading for 90% of the maximum
        // it started with, while the arc is drawn against the new one.
        if (this.progress == 0) {
            stopFilling();
            curProgress = 0;
        }
        invalidate();
    }

    public void setCurProgress(int start) {
        stopFilling();
        // The start is capped at the maximum and the target is 90% of it, so the ring never fills
        // up on its own: with a maximum of 100 and start 20 it goes from 20 to 90 over 6 s,
        // slowing down. A start at or above the target, like 95, shows as it is without animating.
        curProgress = Math.min(start, progress);
        float target = progress * 0.9f;
        if (curProgress < target) {
            animator = ValueAnimator.ofFloat(curProgress, target);
            animator.setDuration(FILL_DURATION);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(a -> {
                curProgress = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
        invalidate();
    }

    private void stopFilling() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view again does not restart the fill; that takes another setCurProgress.
        if (visibility != VISIBLE) stopFilling();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the animator would keep running and invalidating a view that is no longer
        // shown.
        stopFilling();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is pulled in by half the stroke width so the stroke, centred on the oval, stays
        // inside the padding.
        float half = trackPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(oval, trackPaint);
        if (progress > 0 && curProgress > 0) {
            // The arc starts at -90 degrees, the top, and runs clockwise: curProgress 45 of 100
            // sweeps 162 degrees.
            canvas.drawArc(oval, -90, 360f * curProgress / progress, false, arcPaint);
        }
    }
}
