/*
 * Drives RangeSeekBar with synthetic down, move and up touch sequences and checks the low and high
 * values the listener receives, as fractions of the track length. It also checks that the low
 * thumb is clamped at the high one and that each finished drag produces one onProgressAfter call.
 */
package com.selnelor.mediaedit.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {
    /**
     * Starting at -1 puts the values outside the 0 to 1 range, so an assertion fails if the
     * listener never fires.
     */
    private double low = -1;
    private double high = -1;
    private int after;

    @Test
    public void dragsReportTheRangeAsFractionsOfTheLength() {
        RangeSeekBar bar = new RangeSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setThumbSize(10, 20);
        bar.setProgressHigh(100);
        // the track runs from x=5 to x=205: 200 px
        bar.layout(0, 0, 210, 40);
        bar.setOnSeekBarChangeListener(new RangeSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(RangeSeekBar seekBar, double progressLow, double progressHigh) {
                low = progressLow;
                high = progressHigh;
            }

            @Override
            public void onProgressAfter() {
                after++;
            }

            @Override
            public void onProgressBefore() {
            }
        });

        // A press at x=5 grabs the low thumb at the track start, and x=55 is 50 of 200 px along,
        // so low becomes 0.25 while high stays at 1.0.
        drag(bar, 5, 55);
        assertEquals(0.25, low, 1e-9);
        assertEquals(1.0, high, 1e-9);
        // Grabbing the high thumb at x=205 and moving to x=155 gives (155 - 5) / 200 = 0.75.
        drag(bar, 205, 155);
        assertEquals(0.75, high, 1e-9);
        // the low thumb stops at the high one
        drag(bar, 55, 195);
        // Asked to reach x=195, which is 0.95, the low thumb is held at the high thumb's 0.75.
        assertEquals(0.75, low, 1e-9);
        assertEquals(0.75, high, 1e-9);
        // One onProgressAfter per completed drag: three drags, three calls.
        assertEquals(3, after);
    }

    /**
     * Event times 0, 10 and 20 keep the sequence ordered, and y=20 is the vertical middle of the
     * 40 px tall layout.
     */
    private static void drag(RangeSeekBar bar, float fromX, float toX) {
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 20, 0));
    }
}
