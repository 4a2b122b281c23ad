package com.ralvania.file.video.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.vellatro.mediaeditbase.mediaplayer.MediaPlayer;

/**
 * VideoView whose measured size follows the aspect ratio of sizeW by sizeH rather than the
 * player's own video size.
 */
public class PlayView extends VideoView {
    public MediaPlayer mediaPlayer;

    private int sizeW = 0;

    private int sizeH = 0;

    public PlayView(Context context) {
        super(context);
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While either size is 0, no aspect-ratio fitting is done and the default sizes are used.
        int videoWidth = sizeW;
        int videoHeight = sizeH;
        int w = getDefaultSize(videoWidth, widthMeasureSpec);
        int h = getDefaultSize(videoHeight, heightMeasureSpec);
        // wi and hi keep the default size before any aspect fitting. The rotation branch rescales
        // against wi.
        int wi = getDefaultSize(videoWidth, widthMeasureSpec);
        int hi = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // the size is fixed
                w = widthSpecSize;
                h = heightSpecSize;
                // for compatibility, we adjust size based on aspect ratio
                if (videoWidth * h < w * videoHeight) {
                    w = h * videoWidth / videoHeight;
                } else if (videoWidth * h > w * videoHeight) {
                    h = w * videoHeight / videoWidth;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                w = widthSpecSize;
                h = w * videoHeight / videoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && h > heightSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    h = heightSpecSize;
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                h = heightSpecSize;
                w = h * videoWidth / videoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && w > widthSpecSize) {
                    // couldn't match aspect ratio within the constraints
                    w = widthSpecSize;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                w = videoWidth;
                h = videoHeight;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && h > heightSpecSize) {
                    // too tall, decrease both width and height
                    h = heightSpecSize;
                    w = h * videoWidth / videoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && w > widthSpecSize) {
                    // too wide, decrease both width and height
                    w = widthSpecSize;
                    h = w * videoHeight / videoWidth;
                }
            }
        }
        // Applies only for nonzero multiples of 90 degrees, where width and height swap on screen.
        if (getRotation() != 0 && getRotation() % 90 == 0) {
            if (wi < hi ? w <= h : w > h) {
                // Scales the fitted size so that one side equals the default width wi. The float
                // cast keeps the intermediate product from being truncated early.
                h = (int) ((float) h * wi / w);
                w = wi;
            } else {
                w = (int) ((float) w * wi / h);
                h = wi;
            }
        }
        setMeasuredDimension(w, h);
    }

    public int getSizeH() {
        return this.sizeH;
    }

    /**
     * Set together with setSizeW before layout. A new size takes effect on the next measure pass.
     */
    public void setSizeH(int sizeH) {
        this.sizeH = sizeH;
    }

    public int getSizeW() {
        return this.sizeW;
    }

    public void setSizeW(int sizeW) {
        this.sizeW = sizeW;
    }
}
