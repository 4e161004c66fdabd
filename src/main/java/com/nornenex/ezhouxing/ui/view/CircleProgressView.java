/*
 * Draws a ring: a light grey full circle as the track and, over it, an arc whose length is the
 * progress share of 360 degrees, starting at the top and running clockwise or counter-clockwise.
 * Every setter stores its value and calls invalidate so onDraw repaints with it.
 */
package com.nornenex.ezhouxing.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.nornenex.ezhouxing.R;

/**
 * 圆环进度：0 到 100，从顶部开始画
 */
public class CircleProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float strokeWidth;
    private boolean clockWise = true;
    private int progress;
    private int progressColor;
    private boolean disabled;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        // Default ring width is 3 dp converted to px.
        strokeWidth = 3 * getResources().getDisplayMetrics().density;
        progressColor = getResources().getColor(R.color.red);
    }

    /**
     * 圆环宽度（dp）
     */
    public void setLineStrokeWidth(int dp) {
        strokeWidth = dp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setIsClockWise(boolean clockWise) {
        this.clockWise = clockWise;
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, e.g. 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setProgressColor(int color) {
        progressColor = color;
        invalidate();
    }

    /**
     * true: the ring is drawn grey (sold out or expired).
     */
    public void setProgressDisabledColor(boolean disabled) {
        this.disabled = disabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = strokeWidth / 2;
        // Insets the oval by half the stroke so the stroke, centred on the path, stays inside the
        // view.
        oval.set(half, half, getWidth() - half, getHeight() - half);
        paint.setStrokeWidth(strokeWidth);

        paint.setColor(0xFFE5E5E5);
        canvas.drawArc(oval, 0, 360, false, paint);

        paint.setColor(disabled ? getResources().getColor(R.color.gray_text) : progressColor);
        // e.g. progress 25 gives a 90 degree sweep; -90 starts at the top, and a negative sweep
        // draws counter-clockwise.
        float sweep = progress * 360f / 100;
        canvas.drawArc(oval, -90, clockWise ? sweep : -sweep, false, paint);
    }
}
