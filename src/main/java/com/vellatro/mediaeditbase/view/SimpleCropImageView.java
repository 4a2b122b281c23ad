/*
 * Stacks a FIT_CENTER ImageView under a SimpleCropOverlayView, both filling the frame, and tells
 * the overlay where the bitmap actually lands on screen. That displayed rectangle is recomputed
 * when a bitmap is set and on every layout, so the overlay follows size changes. The styling,
 * crop-rectangle creation and query methods pass straight through to the overlay.
 */
package com.vellatro.mediaeditbase.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * An image shown centred and fitted, with a SimpleCropOverlayView over it whose crop rectangles
 * are kept within the displayed image.
 */
public class SimpleCropImageView extends FrameLayout {
    private ImageView imageView;
    private SimpleCropOverlayView overlayView;
    private Bitmap bitmap;

    public SimpleCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The overlay is added after the image so it draws on top and, as the last child, is
        // offered touches first.
        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayView = new SimpleCropOverlayView(context);
        addView(overlayView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Kept so updateBitmapRect can read its size; before the first layout the width is zero
        // and the update waits for onLayout.
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        updateBitmapRect();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBitmapRect();
    }

    /** Where FIT_CENTER puts the bitmap, in the overlay's coordinates. */
    private void updateBitmapRect() {
        // Example: a 1000×500 content area and a 400×400 bitmap give scale min(2.5, 1.25) = 1.25,
        // a 500×500 image, left 250 and top 0.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Returns early while unmeasured or without a bitmap, so the overlay keeps whatever
        // rectangle it had before.
        if (bitmap == null || width <= 0 || height <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int shownWidth = Math.round(bitmap.getWidth() * scale);
        int shownHeight = Math.round(bitmap.getHeight() * scale);
        int left = (width - shownWidth) / 2;
        int top = (height - shownHeight) / 2;
        overlayView.setBitmapRect(new Rect(left, top, left + shownWidth, top + shownHeight));
        // The overlay is redrawn so its crop rectangles are shown against the new bounds.
        overlayView.invalidate();
    }

    public void setCropRectBackgroundColor(int color) {
        overlayView.setCropRectBackgroundColor(color);
    }

    public void setCropRectBorderColor(int color) {
        overlayView.setCropRectBorderColor(color);
    }

    public void setCornerColor(int color) {
        overlayView.setCornerColor(color);
    }

    /** A new crop rectangle covers the whole image instead of a default square. */
    public void setInitFillMode(boolean fill) {
        overlayView.setIsInitFillMode(fill);
    }

    public Rect addCropRect() {
        return overlayView.addCropRect();
    }

    /** The displayed image's bounds (empty while no image is shown). */
    public Rect getDisplayBounds() {
        return overlayView.getDisplayBounds();
    }

    public List<Rect> getCropRectList() {
        return overlayView.getCropRectList();
    }
}
