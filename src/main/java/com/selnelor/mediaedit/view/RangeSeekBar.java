/*
 * Turns touches on a horizontal track into a pair of fractions, low never above high, and draws
 * them. onMeasure sizes the height from the taller of thumb and track. onDraw converts each
 * fraction to an x position through trackLeft() and trackWidth(). onTouchEvent picks a thumb on
 * ACTION_DOWN and hands each position to moveThumb, which clamps it against the other thumb. The
 * listener hears onProgressBefore once per gesture, then onProgressChanged for the down and every
 * move, then onProgressAfter when the finger lifts or the gesture is cancelled.
 */
package com.selnelor.mediaedit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal track with two thumbs that select a range. Progress is set in percent of the track
 * (0..100); the listener reports the range as fractions of the length (0..1), so a caller gets a
 * time by multiplying by the duration.
 */
public class RangeSeekBar extends View {

    /**
     * Called on the main thread from touch handling; progressLow and progressHigh are the same
     * fractions the view draws, so progressLow never exceeds progressHigh.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(RangeSeekBar seekBar, double progressLow, double progressHigh);

        /** The finger is lifted: the range is final. */
        void onProgressAfter();

        /** A thumb is taken. */
        void onProgressBefore();
    }

    private Drawable backgroundDrawable;
    private Drawable unselectedDrawable;
    private Drawable lowThumbDrawable;
    private Drawable highThumbDrawable;
    private int trackThickness;
    private int thumbWidth;
    private int thumbHeight;
    // the range as fractions of the track
    private double low = 0;
    /**
     * Both start at 0, so until setProgressHigh is called the two thumbs sit together at the
     * track's left end.
     */
    private double high = 0;
    private int draggedThumb; // 0 none, 1 low, 2 high
    private OnSeekBarChangeListener listener;

    /**
     * Default sizes are given in dp and turned into pixels; at density 2 the track is 8 px thick
     * and each thumb is 20 by 40 px.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackThickness = Math.round(4 * density);
        thumbWidth = Math.round(10 * density);
        thumbHeight = Math.round(20 * density);
    }

    /** background is the track, unselected covers the parts outside the range. */
    public void setDrawable(Drawable background, Drawable unselected, Drawable lowThumb, Drawable highThumb) {
        backgroundDrawable = background;
        unselectedDrawable = unselected;
        lowThumbDrawable = lowThumb;
        highThumbDrawable = highThumb;
        invalidate();
    }

    /**
     * requestLayout is needed because the thickness feeds the measured height in onMeasure.
     */
    public void setTrackThickness(int thickness) {
        trackThickness = thickness;
        requestLayout();
        invalidate();
    }

    public void setThumbSize(int width, int height) {
        thumbWidth = width;
        thumbHeight = height;
        requestLayout();
        invalidate();
    }

    /** Puts the high thumb at this percent of the track (0..100). */
    public void setProgressHigh(double percent) {
        // The value is clamped into [low, 1]: with low 0.2, an argument of 50 gives 0.5, 10 gives
        // 0.2 and 150 gives 1. Only a redraw follows; the listener is not called.
        high = Math.min(1, Math.max(percent / 100.0, low));
        invalidate();
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height asks for the taller of thumb and track plus vertical padding, and resolveSize
        // then respects an exact or at-most spec from the parent.
        int wanted = Math.max(thumbHeight, trackThickness) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec));
    }

    /**
     * The track starts half a thumb in from the left padding, so a thumb centred at fraction 0
     * still fits inside the view.
     */
    private int trackLeft() {
        return getPaddingLeft() + thumbWidth / 2;
    }

    private int trackWidth() {
        // Half a thumb is reserved at each end: with width 300, no padding and thumbWidth 10, the
        // track starts at x 5 and is 290 px wide. The floor of 1 keeps onTouchEvent from dividing
        // by zero before layout or when the view is narrower than a thumb.
        return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth);
    }

    /**
     * With that layout, fraction 0.5 maps to 5 + round(145) = 150.
     */
    private int xOf(double fraction) {
        return trackLeft() + (int) Math.round(fraction * trackWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Vertical centre of the padded content area; the track and both thumbs are centred on it.
        int centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
        int trackTop = centerY - trackThickness / 2;
        int trackBottom = trackTop + trackThickness;
        int start = trackLeft();
        int end = start + trackWidth();
        int lowX = xOf(low);
        int highX = xOf(high);
        // Layer order matters: the whole track first, then the unselected parts painted over it
        // outside lowX..highX, then the thumbs on top.
        drawPart(canvas, backgroundDrawable, start, trackTop, end, trackBottom);
        drawPart(canvas, unselectedDrawable, start, trackTop, lowX, trackBottom);
        drawPart(canvas, unselectedDrawable, highX, trackTop, end, trackBottom);
        int thumbTop = centerY - thumbHeight / 2;
        // The right edge uses thumbWidth - thumbWidth / 2 so odd widths keep their full size:
        // width 11 spans lowX - 5 to lowX + 6.
        drawPart(canvas, lowThumbDrawable, lowX - thumbWidth / 2, thumbTop, lowX + thumbWidth - thumbWidth / 2, thumbTop + thumbHeight);
        drawPart(canvas, highThumbDrawable, highX - thumbWidth / 2, thumbTop, highX + thumbWidth - thumbWidth / 2, thumbTop + thumbHeight);
    }

    private static void drawPart(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom) {
        // Skips unset drawables and empty spans, for example the left unselected part when low is
        // 0 and lowX equals the track start.
        if (drawable == null || right <= left) {
            return;
        }
        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the event unhandled and keeps both thumbs where
        // they are.
        if (!isEnabled()) {
            return false;
        }
        // The touch x becomes a track fraction clamped to [0, 1], so a finger beyond either end
        // pins the thumb at that end.
        double fraction = Math.max(0, Math.min(1, (event.getX() - trackLeft()) / (double) trackWidth()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // the nearer thumb is taken; from a shared spot, the side of the touch decides
                double toLow = Math.abs(fraction - low);
                double toHigh = Math.abs(fraction - high);
                // Example: both thumbs at 0.3 and a touch at 0.2 give equal distances with
                // fraction < low, so the low thumb moves left; a touch at 0.4 takes the high
                // thumb. Without this tie rule, joined thumbs could not be pulled apart to the
                // left.
                draggedThumb = toLow < toHigh || (toLow == toHigh && fraction < low) ? 1 : 2;
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while a thumb is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onProgressBefore();
                }
                // The down position itself moves the chosen thumb, so a tap makes it jump there.
                moveThumb(fraction);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggedThumb != 0) {
                    moveThumb(fraction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a gesture that picked a thumb reports onProgressAfter; resetting
                // draggedThumb makes later moves do nothing until the next down.
                if (draggedThumb != 0) {
                    draggedThumb = 0;
                    if (listener != null) {
                        listener.onProgressAfter();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Neither thumb can pass the other: with high at 0.6, dragging low to 0.8 leaves both at 0.6.
     * The view redraws and then reports the pair.
     */
    private void moveThumb(double fraction) {
        if (draggedThumb == 1) {
            low = Math.min(fraction, high);
        } else {
            high = Math.max(fraction, low);
        }
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, low, high);
        }
    }
}
