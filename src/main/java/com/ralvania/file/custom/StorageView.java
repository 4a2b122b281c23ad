/*
 * Draws a progress ring with a centred percentage label. Progress is a fraction where 1.0 fills
 * the circle: it becomes a sweep of value*360 degrees and a label of the value*100 truncated to an
 * int. setProgress animates the drawn value currentProgress towards the target over one second and
 * redraws each frame. onMeasure derives the ring radius and arc rectangle from the measured size.
 * onDraw moves the origin to the centre, draws the full background ring, then the progress arc
 * starting at the bottom, then the text.
 */
package com.ralvania.file.custom;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.ralvania.file.R;

/**
 * 通过动画显示进度的，进度条
 */
public class StorageView extends View {
    /* 圆环半径*/
    int radiusDial;
    /**
     * progress is the target and currentProgress is what is drawn. Only the animation moves
     * currentProgress.
     */
    float currentProgress, progress;
    /* 进度颜色 背景颜色 字色*/
    int progressColor, progressBgColor, progressTextColor;
    int progressStoke, circleRadius;
    /* 文字大小*/
    private float progressTextSize;
    Paint ringPaint,titlePaint;
    private Paint.FontMetrics fontMetrics;
    RectF mRect;

    /**
     * Each call animates linearly from the value drawn now, so a call made mid-animation continues
     * from that point. Frames are rounded to two decimals: 0.3456 becomes round(34.56) = 35, then
     * 0.35.
     */
    public void setProgress(float mProgress) {
        this.progress = mProgress;
        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentProgress, progress);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                currentProgress = Math.round((Float) animation.getAnimatedValue()*100)/100.0f;
                invalidate();
            }
        });
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(1000);
        animatorSet.play(valueAnimator);
        animatorSet.start();
    }

    public StorageView(Context context) {
        this(context, null);
    }

    public StorageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StorageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
        initPaint();
    }
    /**
     * 初始化自定义属性
     */
    private void initAttrs(Context context, AttributeSet attrs) {
        // Attributes are read by position in the styleable array. Colours default to opaque white.
        TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.StorageView);
        progressColor = typedArray.getColor(1, 0xffffffff);
        progressBgColor = typedArray.getColor(0, 0xffffffff);
        progressTextColor = typedArray.getColor(3,0xffffffff);
        progressStoke = typedArray.getDimensionPixelSize(2,0xffffffff);
        progressTextSize= typedArray.getDimensionPixelSize(4,0xffffffff);
        // This sets only the target. currentProgress stays 0, so the ring and label show 0 until
        // setProgress runs.
        progress = typedArray.getFloat(5,0.0f);
        typedArray.recycle();
    }

    /**
     * 测量尺寸，并据此计算圆环半径和绘制区域
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpec= MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpec = MeasureSpec.getSize(heightMeasureSpec);

        // The wanted size is padding plus the diameter. radiusDial here holds the value from the
        // previous measure pass, which is 0 on the first pass.
        if (widthMode != MeasureSpec.EXACTLY) {
            int mWidth = getPaddingLeft() + radiusDial * 2 + getPaddingRight();
            if (widthMode == MeasureSpec.AT_MOST) {
                widthSpec = Math.min(mWidth, widthSpec);
            } else {
                widthSpec = mWidth;
            }
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            int mHeight = getPaddingTop() + radiusDial * 2 + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSpec = Math.min(mHeight, heightSpec);
            } else {
                heightSpec = mHeight;
            }
        }

        setMeasuredDimension(widthSpec, heightSpec);
        // For example, 200x160 with padding 10 on every side leaves 180x140, so the radius is 70.
        // A stroke of 8 gives a rect from -66 to 66; the stroke is centred on that path, so its
        // outer edge lands at 70.
        radiusDial = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
                getMeasuredHeight() - getPaddingTop() - getPaddingBottom())/2;
        /* 圆环所在矩形，向内缩进半个进度线宽，使线条不超出视图 */
        mRect = new RectF(-radiusDial+progressStoke/2, -radiusDial+progressStoke/2, radiusDial-progressStoke/2, radiusDial-progressStoke/2);
    }

    /**
     * Must run after initAttrs, because it reads the stroke width, text colour and text size.
     */
    private void initPaint() {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(progressStoke);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setFakeBoldText(true);
        titlePaint.setColor(progressTextColor);
        titlePaint.setTextSize(progressTextSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /* 画布原点移到圆心*/
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f,
                getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f);

        // The save comes before the rotate, so restore undoes only the rotation and the text is
        // drawn upright.
        canvas.save();
        ringPaint.setColor(progressBgColor);
        canvas.drawArc(mRect, /*起始角度*/0, /*总计角度*/360, false, ringPaint);

        /* 旋转90°，进度从底部开始绘制	*/
        canvas.rotate(90);
        ringPaint.setColor(progressColor);
        // Angles run clockwise. With the 90° turn, 0 points down, so 0.25 sweeps 90° from bottom
        // to left.
        canvas.drawArc(mRect, /*起始角度*/0, /*进度对应角度*/currentProgress * 360, false, ringPaint);
        /* 重置canvas回到旋转之前的图层，就像脱去了一层胶片一样*/
        canvas.restore();
        /* 画中间的百分比文字*/
        drawTitleDial(canvas);
    }
    /* 画中间的百分比文字*/
    private void drawTitleDial(Canvas canvas) {
        /* Paint类提供了字体规格的量测方法*/
        fontMetrics = titlePaint.getFontMetrics();
        /* 画文字,以x坐标为参照画在中间点再移动一下文字的整体高度/2（以y坐标为参照）*/
        canvas.drawText(((int)(currentProgress*100))+"%",0, -(fontMetrics.bottom+fontMetrics.top)/2, titlePaint);
    }
}
