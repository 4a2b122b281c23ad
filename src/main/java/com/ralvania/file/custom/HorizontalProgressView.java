/*
 * Draws a rounded grey track with a blue fill whose length follows the clamped progress value.
 */
package com.ralvania.file.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，进度 0~100
 */
public class HorizontalProgressView extends View {
    private int currentCount;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by every draw so onDraw allocates nothing.
     */
    private final RectF rect = new RectF();

    public HorizontalProgressView(Context context) {
        this(context, null);
    }

    public HorizontalProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bgPaint.setColor(0xFFEEEEEE);
        progressPaint.setColor(0xFF36A9F1);
    }

    public void setCurrentCount(int currentCount) {
        // Out-of-range values are clamped, so 150 becomes 100 and -5 becomes 0, and then a redraw
        // is requested.
        this.currentCount = Math.max(0, Math.min(100, currentCount));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // Half the inner height, so both ends of the bar are semicircles.
        float radius = (bottom - top) / 2;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        // Nothing is drawn at zero, so an empty bar shows no blue cap.
        if (currentCount > 0) {
            // For an inner width of 200 and a progress of 25, the fill ends 50 pixels from the
            // left; the division is done in float so small values still draw.
            rect.right = left + (right - left) * currentCount / 100f;
            canvas.drawRoundRect(rect, radius, radius, progressPaint);
        }
    }
}
