/*
 * Draws an audio trimming strip with a background bitmap between two draggable thumbs that bound a
 * selection, a cursor bitmap marking a position inside it, and gray masks over the areas outside
 * the selection. Pixels map linearly to milliseconds: x = thumbWidth is 0 ms, and maxPx pixels
 * span the duration given to setDuration. On ACTION_DOWN, move picks which part the touch drags.
 * On ACTION_MOVE it shifts and clamps that part. Each change goes through updateListener, which
 * turns the rectangles into a ScrollInfo for the OnScrollListener and redraws. Callers can also
 * push positions in with updateCursor and updateTime.
 */
package com.ralvania.file.audio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ralvania.file.R;

public class MyAudioEditView extends View
{
    private Paint mPaint;
    private int   mWidth;
    private int   mHeight;
    private RectF leftRectF;//左哪个边框
    private RectF rightRectF;//右侧那个
    private RectF cursorRectF;//游标的矩形
    private RectF leftGrayRectF;
    private RectF rightGrayRectF;
    /**
     * Smallest pixel gap kept between the two thumbs, which is minMilliSecond on the pixel scale.
     */
    private float minPx;//控制最短显示
    /**
     * Track length in pixels that maps to maxMilliSecond, measured from x = thumbWidth.
     */
    private float maxPx;//控制能滑动到的最大像素

    private RectF     backgroundRectF;//背景
    private Bitmap thumbBitmapLeft;
    private Bitmap backgroundBitmap;
    private Bitmap cursorBitmap;
    private Bitmap thumbBitmapRight;

    private float cursorWidth;//游标的宽度
    private float thumbWidth;//左右标签的宽度
    private float borderWidth;//左右框的宽度

    /**
     * Drag-mode flags are set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL. More than
     * one can be true at once.
     */
    private boolean scrollLeft   = false;
    private boolean scrollRight  = false;
    private boolean scrollCursor = false;

    /**
     * X of the last handled touch event. ACTION_MOVE uses it to compute a per-event delta and then
     * advances it.
     */
    private float        downX;
    private int          minMilliSecond;//最小时间
    private int          maxMilliSecond;//最大时间

    private OnScrollListener onScrollListener;

    public MyAudioEditView(Context context)
    {
        this(context, null);
    }

    public MyAudioEditView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public MyAudioEditView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // minMilliSecond is the shortest selection the thumbs allow. maxMilliSecond is replaced by
        // setDuration.
        minMilliSecond = 1000;
        maxMilliSecond = 100 * 60 * 1000;//100分钟

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(20);
        //左滑块
        leftRectF = new RectF();
        // Both thumbs use the same bitmap, decoded once here and stretched into their rectangles
        // on each draw.
        thumbBitmapLeft = BitmapFactory.decodeResource(getResources(), R.mipmap.image_yinpinbianji_huatiao);
        //背景
        backgroundRectF = new RectF();
        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_yinpinbianji_yinpin);
        //游标
        cursorRectF = new RectF();
        cursorBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.tailor_img_line);
        //右滑块
        rightRectF = new RectF();
        thumbBitmapRight = BitmapFactory.decodeResource(getResources(), R.mipmap.image_yinpinbianji_huatiao);
        //灰色遮罩
        leftGrayRectF = new RectF();
        rightGrayRectF = new RectF();

        // These sizes are in canvas pixels, not density-independent units.
        cursorWidth = 40;
        thumbWidth = 30;
        borderWidth = 10;
        initPx();
    }

    /**
     * 初始化各个像素值
     */
    private void initPx()
    {
        // Width is only known after layout, so the pixel scale is computed 100 ms later; if layout
        // has still not happened, the first layout computes maxPx and minPx instead.
        postDelayed(() -> {
            if (mWidth > 0)
            {
                maxPx = mWidth - thumbWidth * 2;
                // With a 1000 px wide view, maxPx is 940. For a 60000 ms duration, minPx is 940 *
                // 1000 / 60000 ≈ 15.7 px.
                minPx = maxPx * minMilliSecond / maxMilliSecond;
                updateListener();
            }
        }, 100);

    }

    public void setOnScrollListener(OnScrollListener listener)
    {
        onScrollListener = listener;
    }

    /**
     * Only the scale changes. Thumbs and cursor keep their pixel positions, so after the delayed
     * recompute the listener reports times read against the new duration.
     */
    public void setDuration(int maxMilliSecond)
    {
        this.maxMilliSecond = maxMilliSecond;
        initPx();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is set up only on the first layout, while mWidth is still 0. Later size changes
        // keep the first width and rectangles.
        if (mWidth == 0)
        {
            this.mWidth = getWidth();
            this.mHeight = getHeight();
            maxPx = mWidth - thumbWidth * 2;
            minPx = maxPx * minMilliSecond / maxMilliSecond;
            //背景位置
            backgroundRectF.left = thumbWidth + thumbWidth / 2;
            backgroundRectF.top = 0;
            backgroundRectF.right = mWidth - thumbWidth - 5;
            backgroundRectF.bottom = mHeight;
            //left控件位置
            leftRectF.left = 0;
            leftRectF.top = 0;
            leftRectF.right = thumbWidth;
            leftRectF.bottom = mHeight;
            //游标控件位置
            cursorRectF.left = leftRectF.right - thumbWidth;
            cursorRectF.top = 0;
            cursorRectF.right = leftRectF.right + cursorWidth;
            cursorRectF.bottom = mHeight;
            //right
            rightRectF.left = mWidth - thumbWidth;
            rightRectF.top = 0;
            rightRectF.right = mWidth;
            rightRectF.bottom = mHeight;
            // left gray
            leftGrayRectF.left = 0;
            leftGrayRectF.top = 0;
            // Both masks start empty: the left one has zero width and the right one begins at the
            // view's right edge.
            leftGrayRectF.right = leftGrayRectF.left;
            leftGrayRectF.bottom = mHeight;
            //right gray
            rightGrayRectF.left = rightRectF.right;
            rightGrayRectF.top = 0;
            rightGrayRectF.right = mWidth;
            rightGrayRectF.bottom = mHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        mPaint.setColor(Color.parseColor("#1E252B"));
        //background
        canvas.drawBitmap(backgroundBitmap, null, backgroundRectF, mPaint);
        canvas.drawBitmap(thumbBitmapLeft, null, leftRectF, mPaint);
        canvas.drawBitmap(cursorBitmap, null, cursorRectF, mPaint);
        canvas.drawBitmap(thumbBitmapRight, null, rightRectF, mPaint);

        // The top and bottom frame lines run between the thumbs' inner edges, because each thumb
        // rectangle is always thumbWidth wide, so leftRectF.left + thumbWidth equals
        // leftRectF.right.
        mPaint.setStrokeWidth(borderWidth);
        canvas.drawLine(leftRectF.left + thumbWidth, 0, rightRectF.right - thumbWidth, 0, mPaint);
        canvas.drawLine(leftRectF.left + thumbWidth, mHeight, rightRectF.right - thumbWidth, mHeight, mPaint);

        mPaint.setStrokeWidth(20);
        mPaint.setColor(getResources().getColor(R.color.color_video_bg));
        // The masks are painted after the bitmaps and frame lines, so they cover whatever lies
        // outside the thumbs.
        canvas.drawRect(leftGrayRectF, mPaint);
        canvas.drawRect(rightGrayRectF, mPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false on ACTION_DOWN, when no part was hit, makes Android stop delivering the
        // rest of that gesture to this view.
        move(event);
        //用来传递事件
        return scrollLeft || scrollRight || scrollCursor;
    }

    private boolean move(MotionEvent event)
    {
        int moveType = event.getAction();
        Log.d("shaoqi_test", "movetype is: " + moveType);
        switch (moveType)
        {
            case MotionEvent.ACTION_DOWN:
                Log.d("shaoqi_test", "event is down!!");
                downX = event.getX();
                // The cursor is tested first with a half-width margin, except inside the left
                // thumb's zone. onScrollStart needs a listener set, else a null dereference.
                if (downX > cursorRectF.left - cursorWidth / 2 && downX < cursorRectF.right + cursorWidth / 2
                        && downX >= leftRectF.right + thumbWidth / 2)
                {
                    scrollCursor = true;
                    onScrollListener.onScrollStart();
                    Log.d("shaoqi_test", " is cursor received");
                    break;
                }
               // A left-thumb hit sets scrollLeft without breaking, so the right-thumb tests below
               // still run. If the touch is also near the right thumb, both flags end up set, and
               // ACTION_MOVE handles the left one first.
               if (downX > leftRectF.left - thumbWidth / 2 && downX < leftRectF.right + thumbWidth / 2)
                {
                    scrollLeft = true;
                    onScrollListener.onScrollStart();
                    Log.d("shaoqi_test", " is scrollLeft received");
                }
                // Touches before the right thumb's zone, and touches past it, stop here with only
                // the flags already set.
                if (downX <= rightRectF.left - thumbWidth / 2)
                {
                    Log.d("shaoqi_test", " is other in area received");
                    break;
                }
                if (downX >= rightRectF.right + thumbWidth / 2)
                {
                    Log.d("shaoqi_test", " is other out area received");
                    break;
                }
                // Reached only within half a thumb width of the right thumb. For example, with
                // mWidth 1000 and the right thumb at 970..1000, this covers x between 955 and
                // 1015.
                scrollRight = true;
                onScrollListener.onScrollStart();
                Log.d("shaoqi_test", " is scrollRight received");
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = event.getX();
                // downX moves to moveX after each handled move, so offX is the distance since the
                // last event, not since the press.
                float offX = moveX - downX;
                Log.d("shaoqi_test", " left status is " + scrollLeft);
                if (scrollLeft) //Left part
                {
                    Log.d("shaoqi_test", "move: left is ready move");
                    // The thumb moves as a rigid rectangle. It is then clamped to the view's left
                    // edge and kept at least minPx before the right thumb.
                    leftRectF.left += offX;
                    leftRectF.right += offX;
                    //防拉过界
                    if (leftRectF.left < 0)
                    {
                        leftRectF.left = 0;
                        leftRectF.right = thumbWidth;
                    }
                    //不能覆盖rightRectF
                    if (leftRectF.right > rightRectF.left - minPx)
                    {
                        leftRectF.right = rightRectF.left - minPx;
                        leftRectF.left = leftRectF.right - thumbWidth;
                    }
                    // Setting scrollCursor makes updateListener also fire onScrollCursor, with the
                    // cursor just snapped to the selection start.
                    scrollCursor = true;
                    leftGrayRectF.right = leftRectF.left;
                    moveCursorToStart();
                    updateListener();
                    downX = moveX;
                    return true;
                }
                else if (scrollRight)
                {
                    // Mirror of the left case: clamped to the view's right edge and kept at least
                    // minPx past the left thumb.
                    rightRectF.left += offX;
                    rightRectF.right += offX;
                    if (rightRectF.right > mWidth)
                    {
                        rightRectF.right = mWidth;
                        rightRectF.left = rightRectF.right - thumbWidth;
                    }
                    if (rightRectF.left < leftRectF.right + minPx)
                    {
                        rightRectF.left = leftRectF.right + minPx;
                        rightRectF.right = rightRectF.left + thumbWidth;
                    }
                    scrollCursor = true;
                    rightGrayRectF.left = rightRectF.right;
                    moveCursorToStart();
                    updateListener();
                    downX = moveX;
                    return true;
                }
                else if (scrollCursor)
                {
                    cursorRectF.left += offX;
                    cursorRectF.right += offX;

                    // The cursor's center is kept between the two thumbs' inner edges.
                    if (cursorRectF.left + cursorWidth / 2 < leftRectF.right)
                    {
                        cursorRectF.left = leftRectF.right - cursorWidth / 2;
                        cursorRectF.right = cursorRectF.left + cursorWidth;
                    }
                    // After a left-edge clamp this test fails, so the else branch reports and
                    // returns. Only a right-edge clamp leaves the branch without returning and
                    // runs into the ACTION_UP handling.
                    if (cursorRectF.right - cursorWidth / 2 > rightRectF.left)
                    {
                        cursorRectF.right = rightRectF.left + cursorWidth / 2;
                        cursorRectF.left = cursorRectF.right - cursorWidth;
                    }
                    else
                    {
                        updateListener();
                        downX = moveX;
                        return true;
                    }
                }
                else
                {
                    // With no flag set, this still reports the current state and tracks the
                    // finger.
                    updateListener();
                    downX = moveX;
                    return true;
                }
                //游标被拖过右边界时结束本次滑动
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                Log.d("shaoqi_test", "move: UP EVENT HAPPEN");
                // onScrollEnd, like onScrollStart, is called without a null check, so a listener
                // has to be set before touches arrive.
                onScrollListener.onScrollEnd();
                downX = 0;
                scrollLeft = false;
                scrollRight = false;
                scrollCursor = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Centers the cursor on the left thumb's inner edge, the selection start. Does nothing before
     * the first layout.
     */
    public void moveCursorToStart()
    {
        if (mWidth == 0)
        {
            return;
        }
        cursorRectF.left = leftRectF.right - cursorWidth / 2;
        cursorRectF.right = cursorRectF.left + cursorWidth;
        this.invalidate();
    }

    public void updateCursor(float milliSecond)
    {
        if (mWidth == 0)
        {
            return;
        }
        // Inverse of the time mapping in updateListener. With maxPx 940, a 60000 ms duration and
        // 30000 ms, px is 470 + 30 = 500 and the cursor spans 480 to 520.
        float px = milliSecond * maxPx / maxMilliSecond + thumbWidth;
        cursorRectF.left = px - cursorWidth / 2;
        cursorRectF.right = cursorRectF.left + cursorWidth;
        // Past the selection end, the cursor is pinned to the right thumb's inner edge.
        if (px > rightRectF.left)
        {
            px = rightRectF.left;
            cursorRectF.right = px + cursorWidth / 2;
            cursorRectF.left = px - cursorWidth / 2;
        }

        updateListener();

        // Once the cursor sits at the selection end, whether pinned or landed exactly, it jumps
        // back to the selection start 20 ms later and the listener is told again.
        if (px == rightRectF.left)
        {
            postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    moveCursorToStart();
                    updateListener();
                }
            }, 20);

        }

    }

    /**
     * Converts the rectangles to times with t = (x - thumbWidth) * maxMilliSecond / maxPx,
     * truncated to int. With maxPx 940 and 60000 ms, a right-thumb inner edge at 970 gives 60000
     * and a cursor center at 500 gives 30000. A new ScrollInfo is built on each call.
     * onScrollThumb always fires, onScrollCursor only while scrollCursor is set, and the view is
     * redrawn even with no listener.
     */
    private void updateListener()
    {
        if (onScrollListener != null)
        {
            float indexPx = cursorRectF.left + cursorWidth / 2;
            int indexTime = (int) ((indexPx - thumbWidth) * maxMilliSecond / maxPx);
            int startTime = (int) ((leftRectF.right - thumbWidth) * maxMilliSecond / maxPx);
            int endTime = (int) ((rightRectF.left - thumbWidth) * maxMilliSecond / maxPx);
            ScrollInfo scrollInfo = new ScrollInfo(this);
            scrollInfo.setStartTime(startTime);
            scrollInfo.setEndTime(endTime);
            scrollInfo.setIndexTime(indexTime);
            scrollInfo.setStartPx(leftRectF.right);
            scrollInfo.setEndPx(rightRectF.left);
            scrollInfo.setIndexPx(indexPx);
            onScrollListener.onScrollThumb(scrollInfo);

            if (scrollCursor)
            {
                onScrollListener.onScrollCursor(scrollInfo);
            }
        }
        invalidate();
    }

    public interface OnScrollListener
    {
        void onScrollStart();

        void onScrollThumb(ScrollInfo scrollInfo);

        void onScrollCursor(ScrollInfo scrollInfo);

        void onScrollEnd();
    }

    /**
     * Places both thumbs from times with the same mapping as updateCursor; 15000 ms of 60000 gives
     * an inner edge at 15000 * 940 / 60000 + 30 = 265. Values are not clamped, and the listener is
     * not notified.
     */
    public void updateTime(long startMilliSecond, long endMilliSecond)
    {
        leftRectF.right = startMilliSecond * maxPx / maxMilliSecond + thumbWidth;
        leftRectF.left = leftRectF.right - thumbWidth;
        leftGrayRectF.right = leftRectF.left;

        rightRectF.left = endMilliSecond * maxPx / maxMilliSecond + thumbWidth;
        rightRectF.right = rightRectF.left + thumbWidth;
        rightGrayRectF.left = rightRectF.right;

        moveCursorToStart();
        invalidate();
    }

    /**
     * Snapshot of one update: times in milliseconds and the matching pixel positions of the
     * selection start, selection end and cursor center. It keeps the view passed to its
     * constructor.
     */
    public class ScrollInfo
    {
        private long  startTime;
        private long  endTime;
        private int   indexTime;
        private float startPx;
        private float endPx;
        private float indexPx;
        private MyAudioEditView editView;

        public ScrollInfo(MyAudioEditView editView)
        {
            this.editView = editView;
        }

        public float getEndPx()
        {
            return endPx;
        }

        public long getEndTime()
        {
            return endTime;
        }

        public float getIndexPx()
        {
            return indexPx;
        }

        public int getIndexTime()
        {
            return indexTime;
        }

        public float getStartPx()
        {
            return startPx;
        }

        public long getStartTime()
        {
            return startTime;
        }

        public void setEndPx(float endPx)
        {
            this.endPx = endPx;
        }

        public void setEndTime(long endTime)
        {
            this.endTime = endTime;
        }

        /**
         * Private, unlike the other setters. MyAudioEditView can still call it because it is the
         * enclosing class.
         */
        private void setIndexPx(float indexPx)
        {
            this.indexPx = indexPx;
        }

        public void setIndexTime(int indexTime)
        {
            this.indexTime = indexTime;
        }

        public void setStartPx(float startPx)
        {
            this.startPx = startPx;
        }

        public void setStartTime(long startTime)
        {
            this.startTime = startTime;
        }

        @Override
        public String toString()
        {
            return "startTime = " + startTime + " , endTime = " + endTime + " , indexTime = " + indexTime + " , startPx = " + startPx + " , endPx = " + endPx + " , indexPx = " + indexPx;
        }
    }
}
