package com.vellatro.mediaeditbase.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.vellatro.mediaeditbase.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * All the int and float size fields hold pixels converted from dp in init, so assigning a field
 * directly skips that conversion. Setters such as setCornerColor do not call invalidate, so their
 * change shows only at the next redraw.
 */
public class SimpleCropOverlayView extends View {

    /** 裁切区域背景色  */
    public Paint cropRectBackgroundPaint;
    /** 裁切区域边框色  */
    public Paint cropRectBorderPaint;
    /** 外部焦点区域边框色  */
    public Paint externalFocusRectBorderPaint;
    /** 绘制图片区域  */
    public Rect bitmapRect;
    /** 裁切区域最小宽度  */
    public int minCropWidth;
    /** 裁切区域最小高度  */
    public int minCropHeight;
    /** 裁切区域初始高度  */
    public int defaultCropHeight;
    /** 裁切区域初始宽度  */
    public int defaultCropWidth;
    /** 裁切区域层叠偏差值  */
    public int stackOffset;

    /** 触摸边有效范围  */
    public int touchEffectSize;
    /** 可裁切的区域  */
    public ArrayList<CropRectData> cropRectDataList;
    /** 外部设置的裁切区域  */
    public Rect externalFocusRect;

    /**
     * Paint for the thick L-shaped corner brackets drawn when no corner bitmap is set;
     * cornerStrokeWidth is its stroke width and cornerLength is the length of each bracket arm.
     */
    public Paint cornerPaint;
    /**
     * Paint for the thin lines drawn along all four sides in bracket mode, on top of the border
     * drawn with cropRectBorderPaint.
     */
    public Paint cornerLinePaint;
    public float cornerStrokeWidth;
    public float cornerLineStrokeWidth;
    public float cornerLength;

    /**
     * Optional images centered on each corner; if any one is non-null, onDraw switches to bitmap
     * mode and draws no side lines or brackets, even for the corners whose bitmap is null.
     */
    public Bitmap cornerBitmapRightTop;
    public Bitmap cornerBitmapRightBottom;
    public Bitmap cornerBitmapLeftTop;
    public Bitmap cornerBitmapLeftBottom;

    /**
     * Either listener may be null; each call site checks before calling.
     */
    public OnCropRectTouchEventListener touchEventListener;
    public OnCropRectDrawListener drawListener;
    /**
     * When false, an interior drag leaves the rectangle in place and reports onMove with zero
     * deltas, and a press in the interior also raises onDown.
     */
    public boolean isCropRectCanMove = true;
    /**
     * When true, a tap that hits no rectangle raises no onClick(null, ...).
     */
    public boolean cropRectAddFromExternal;

    /**
     * What ACTION_DOWN grabbed: nothing, an edge or corner to resize, or the interior to drag.
     */
    public enum ETouchMoveType{
        ENone,
        EEdge,
        ERect,
    }

    /**
     * Which side or corner is being resized; the corners are named in clockwise order starting at
     * left-top, and both constrainRect and ACTION_MOVE branch on these values.
     */
    public enum ETouchedEdgeType{
        ENone,
        ELeft,
        ETop,
        ERight,
        EBottom,
        ELeftTop,
        ETopRight,
        ERightBottom,
        EBottomLeft,
    }

    /**
     * Set by the first setBitmapRect call; only that call lays out rectangles already in the list,
     * and later calls just move the bounds.
     */
    public boolean boundsSet;
    /**
     * When true, new and re-laid-out rectangles cover the whole image instead of taking the
     * default size at its center.
     */
    public boolean initFillMode;
    /** 触碰矩形锁定边界大小  */
    public Rect touchHitRect;
    /**
     * Where the previous ACTION_MOVE left off. It advances only by the whole-pixel deltas actually
     * applied, so sub-pixel remainders carry into the next move.
     */
    public PointF lastTouchPoint = new PointF();
    /**
     * Where the gesture started; read only by the move threshold in ACTION_MOVE.
     */
    private final PointF downTouchPoint = new PointF();
    /** 选择矩形区域  */
    public Rect selectedRect;
    /** 触摸矩形区类型  */
    public ETouchMoveType touchMoveType;
    /** 触摸边类型  */
    public ETouchedEdgeType touchedEdge;

    /**
     * Whether the finger drifted past the threshold since ACTION_DOWN; on ACTION_UP it decides
     * between a final constrainRect and the tap callbacks.
     */
    public boolean hasMoved;

    /**
     * Both constructors run init, so the list, paints and sizes exist before the first layout,
     * draw or touch.
     */
    public SimpleCropOverlayView(Context context) {
        super(context);
        this.init(context);
    }

    public SimpleCropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Converts the dp defaults to pixels: rectangles stack 10 dp apart, touches count within 20 dp
     * of an edge, the minimum size is 50 dp square and the default size is 80 dp square. It sets
     * initialized last, and resetSimpleCropOverlayView checks that flag.
     */
    public final void init(Context context) {
        this.cropRectDataList = new ArrayList<>();
        this.bitmapRect = new Rect();
        this.touchHitRect = new Rect();
        this.stackOffset = DisplayUtil.dip2px(this.getContext(), 10);
        this.touchEffectSize = DisplayUtil.dip2px(this.getContext(), 20);
        this.minCropWidth = DisplayUtil.dip2px(this.getContext(), 50);
        this.minCropHeight = this.minCropWidth;
        this.defaultCropWidth = DisplayUtil.dip2px(this.getContext(), 80);
        this.defaultCropHeight = this.defaultCropWidth;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        float defaultBorderWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        this.cropRectBorderPaint = new Paint();
        this.cropRectBorderPaint.setColor(Color.WHITE);
        this.cropRectBorderPaint.setStrokeWidth(defaultBorderWidthPx);
        this.cropRectBorderPaint.setStyle(Paint.Style.STROKE);
        this.cropRectBorderPaint.setAntiAlias(true);

        // Copies the border paint so the focus border shares its stroke width and style and
        // differs only in color.
        this.externalFocusRectBorderPaint = new Paint(this.cropRectBorderPaint);
        this.externalFocusRectBorderPaint.setColor(Color.RED);
        this.externalFocusRectBorderPaint.setAntiAlias(true);

        this.cropRectBackgroundPaint = new Paint();
        this.cropRectBackgroundPaint.setColor(Color.parseColor("#99F57377"));
        this.cropRectBackgroundPaint.setAntiAlias(true);

        this.cornerLineStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        this.cornerLinePaint = new Paint();
        this.cornerLinePaint.setColor(Color.WHITE);
        this.cornerLinePaint.setStyle(Paint.Style.FILL);
        this.cornerLinePaint.setStrokeWidth(this.cornerLineStrokeWidth);
        this.cornerLinePaint.setAntiAlias(true);

        // Bracket strokes are 4 dp thick with arms 20 dp long.
        this.cornerStrokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, metrics);
        this.cornerLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        this.cornerPaint = new Paint();
        this.cornerPaint.setColor(Color.WHITE);
        this.cornerPaint.setStyle(Paint.Style.FILL);
        this.cornerPaint.setStrokeWidth(this.cornerStrokeWidth);
        this.cornerPaint.setAntiAlias(true);

        this.initialized = true;
    }

    /**
     * Keeps selectedRect inside bitmapRect and at least minCropWidth by minCropHeight; the rect
     * argument is only checked for null, and every edit goes to selectedRect. It works in three
     * stages: clamp edges to the bounds, enforce the minimum size on the side being dragged, then
     * slide the whole rectangle back inside if that enlargement pushed it out.
     */
    public final void constrainRect(Rect rect) {
        if (rect != null) {
            if (this.bitmapRect == null) {
                return;
            }
            if (this.selectedRect == null) {
                return;
            }

            // Stage one. In a drag (ERect) the opposite edge moves by the same delta, so the size
            // stays fixed; in a resize only the crossing edge is clamped. Example: dragging a 100
            // px wide rect to left -30, right 70 with bounds left 0 gives delta 30, left 0, right
            // 100.
            int delta = 0;
            if (this.selectedRect.left < this.bitmapRect.left) {
                delta = this.bitmapRect.left - this.selectedRect.left;
                this.selectedRect.left = this.bitmapRect.left;
                if (this.touchMoveType == ETouchMoveType.ERect) {
                    this.selectedRect.right += delta;
                }
            }
            if (this.selectedRect.top < this.bitmapRect.top) {
                delta = this.bitmapRect.top - this.selectedRect.top;
                this.selectedRect.top = this.bitmapRect.top;
                if (this.touchMoveType == ETouchMoveType.ERect) {
                    this.selectedRect.bottom += delta;
                }
            }
            if (this.selectedRect.right > this.bitmapRect.right) {
                // Here delta is negative, so in a drag the left edge moves left by the overshoot:
                // right 530 against bounds right 500 gives delta -30.
                delta = this.bitmapRect.right - this.selectedRect.right;
                this.selectedRect.right = this.bitmapRect.right;
                if (this.touchMoveType == ETouchMoveType.ERect) {
                    this.selectedRect.left += delta;
                }
            }
            if (this.selectedRect.bottom > this.bitmapRect.bottom) {
                delta = this.bitmapRect.bottom - this.selectedRect.bottom;
                this.selectedRect.bottom = this.bitmapRect.bottom;
                if (this.touchMoveType == ETouchMoveType.ERect) {
                    this.selectedRect.top += delta;
                }
            }

            // Stage two moves only the edge being dragged. Example: with right 300 and
            // minCropWidth 100, a left edge dragged to 250 is set to 200. A whole-rect drag has
            // touchedEdge ENone and skips this stage.
            if (this.touchedEdge == ETouchedEdgeType.ELeftTop
                    || this.touchedEdge == ETouchedEdgeType.ELeft
                    || this.touchedEdge == ETouchedEdgeType.EBottomLeft) {
                if (this.selectedRect.left > this.selectedRect.right - this.minCropWidth) {
                    this.selectedRect.left = this.selectedRect.right - this.minCropWidth;
                }
            }
            else if (this.touchedEdge == ETouchedEdgeType.ETopRight
                    || this.touchedEdge == ETouchedEdgeType.ERight
                    || this.touchedEdge == ETouchedEdgeType.ERightBottom) {
                if (this.selectedRect.right < this.selectedRect.left + this.minCropWidth) {
                    this.selectedRect.right = this.selectedRect.left + this.minCropWidth;
                }
            }

            if (this.touchedEdge == ETouchedEdgeType.ELeftTop
                    || this.touchedEdge == ETouchedEdgeType.ETop
                    || this.touchedEdge == ETouchedEdgeType.ETopRight) {
                if (this.selectedRect.top > this.selectedRect.bottom - this.minCropHeight) {
                    this.selectedRect.top = this.selectedRect.bottom - this.minCropHeight;
                }
            }
            else if (this.touchedEdge == ETouchedEdgeType.EBottomLeft
                    || this.touchedEdge == ETouchedEdgeType.EBottom
                    || this.touchedEdge == ETouchedEdgeType.ERightBottom) {
                if (this.selectedRect.bottom < this.selectedRect.top + this.minCropHeight) {
                    this.selectedRect.bottom = this.selectedRect.top + this.minCropHeight;
                }
            }

            // Stage three keeps the current width or height and shifts the rectangle. Example:
            // bounds left 0, right 40 and minCropWidth 100 while dragging the left edge make stage
            // two set left -60; this stage then sets left 0 and right 100.
            if (this.selectedRect.left < this.bitmapRect.left) {
                int rectWidth = this.selectedRect.width();
                this.selectedRect.left = this.bitmapRect.left;
                this.selectedRect.right = this.selectedRect.left + rectWidth;
            }
            else if (this.selectedRect.right > this.bitmapRect.right) {
                int rectWidth = this.selectedRect.width();
                this.selectedRect.right = this.bitmapRect.right;
                this.selectedRect.left = this.selectedRect.right - rectWidth;
            }
            if (this.selectedRect.top < this.bitmapRect.top) {
                int rectHeight = this.selectedRect.height();
                this.selectedRect.top = this.bitmapRect.top;
                this.selectedRect.bottom = this.selectedRect.top + rectHeight;
            }
            else if (this.selectedRect.bottom > this.bitmapRect.bottom) {
                int rectHeight = this.selectedRect.height();
                this.selectedRect.bottom = this.bitmapRect.bottom;
                this.selectedRect.top = this.selectedRect.bottom - rectHeight;
            }
        }
    }

    /**
     * Writes a default position into rect in place: the full image in fill mode, otherwise a
     * defaultCropWidth by defaultCropHeight box centered on the image and shifted up and left by
     * offset. Example: image center (500, 400), default size 160 px and offset 20 give (400, 300,
     * 560, 460).
     */
    public final void layoutDefaultRect(Rect rect, int offset) {
        if (rect != null) {
            if (this.bitmapRect == null) {
                return;
            }

            if (this.initFillMode) {
                rect.left = this.bitmapRect.left;
                rect.top = this.bitmapRect.top;
                rect.right = this.bitmapRect.right;
                rect.bottom = this.bitmapRect.bottom;
            }
            else {
                rect.left = this.bitmapRect.centerX() - this.defaultCropWidth / 2 - offset;
                rect.top = this.bitmapRect.centerY() - this.defaultCropHeight / 2 - offset;
                rect.right = this.bitmapRect.centerX() + this.defaultCropWidth / 2 - offset;
                rect.bottom = this.bitmapRect.centerY() + this.defaultCropHeight / 2 - offset;
            }
        }
    }

    /**
     * Appends a default-placed rectangle staggered by stackOffset times the number already
     * present. With two existing rectangles and a 20 px stackOffset, the new one shifts 40 px up
     * and left. Returns the Rect that the view will keep editing.
     */
    public Rect addCropRect() {
        Rect newRect = new Rect();

        CropRectData newRectData = new CropRectData();
        newRectData.rect = newRect;

        int offset = this.cropRectDataList.size() > 0 ? this.cropRectDataList.size() * this.stackOffset : 0;
        this.layoutDefaultRect(newRect, offset);

        this.cropRectDataList.add(newRectData);

        this.invalidate();

        return newRect;
    }

    /**
     * Appends a default-size rectangle centered on (x, y), pushes it back inside the image where
     * it would cross an edge, and makes it selectedRect. Example: x 30 with image left 0 and
     * default width 160 gives left -50, then left 0 and right 160.
     */
    public Rect addCropRectWithCenterPoint(float x, float y) {
        Rect newRect = new Rect();

        CropRectData newRectData = new CropRectData();
        newRectData.rect = newRect;

        boolean inBound = true;
        this.selectedRect = newRect;

        int xCoord = (int) x;
        int yCoord = (int) y;

        if (this.bitmapRect == null) {
            inBound = false;
        }

        if (inBound) {
            if (this.initFillMode) {
                newRect.left = this.bitmapRect.left;
                newRect.top = this.bitmapRect.top;
                newRect.right = this.bitmapRect.right;
                newRect.bottom = this.bitmapRect.bottom;
            }
            else {
                newRect.left = xCoord - this.defaultCropWidth / 2;
                newRect.top = yCoord - this.defaultCropHeight / 2;
                newRect.right = xCoord + this.defaultCropWidth / 2;
                newRect.bottom = yCoord + this.defaultCropHeight / 2;

                // Each crossing resets the box to full default size against that edge. Right and
                // bottom are checked after left and top, so on an image narrower than the default
                // the right-edge alignment wins.
                if (newRect.left < this.bitmapRect.left) {
                    newRect.left = this.bitmapRect.left;
                    newRect.right = newRect.left + this.defaultCropWidth;
                }
                if (newRect.top < this.bitmapRect.top) {
                    newRect.top = this.bitmapRect.top;
                    newRect.bottom = newRect.top + this.defaultCropHeight;
                }
                if (newRect.right > this.bitmapRect.right) {
                    newRect.right = this.bitmapRect.right;
                    newRect.left = this.bitmapRect.right - this.defaultCropWidth;
                }
                if (newRect.bottom > this.bitmapRect.bottom) {
                    newRect.bottom = this.bitmapRect.bottom;
                    newRect.top = this.bitmapRect.bottom - this.defaultCropHeight;
                }
            }
        }

        this.cropRectDataList.add(newRectData);

        this.invalidate();

        return newRect;
    }

    public void clearCropRectList() {
        this.cropRectDataList.clear();

        this.invalidate();
    }

    /**
     * Returns the Rect objects themselves, not copies, and skips null entries; changing them moves
     * the rectangles on screen at the next redraw. Returns null, not an empty list, when there are
     * no rectangles.
     */
    public List<Rect> getCropRectList() {
        if (this.cropRectDataList != null && this.cropRectDataList.size() > 0) {
            ArrayList<Rect> rectList = new ArrayList<>();

            for (CropRectData data : this.cropRectDataList) {
                if (data == null) {
                    continue;
                }

                if (data.rect == null) {
                    continue;
                }

                rectList.add(data.rect);
            }

            return rectList;
        }

        return null;
    }

    /**
     * Returns a copy of the image bounds, so editing the result leaves the bounds unchanged.
     */
    public Rect getDisplayBounds() {
        return new Rect(this.bitmapRect.left, this.bitmapRect.top, this.bitmapRect.right, this.bitmapRect.bottom);
    }

    public boolean getIsCropRectCanMove() {
        return this.isCropRectCanMove;
    }

    /**
     * Draws rectangles in list order, so later entries paint over earlier ones, and ACTION_DOWN
     * hit-tests from the end of the list to match. Hidden entries are skipped and get no draw
     * callback.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (CropRectData rectData : this.cropRectDataList) {
            if (rectData != null && !rectData.hidden) {
                Rect rect = rectData.rect;
                canvas.drawRect((float)rect.left, (float)rect.top, (float)rect.right, (float)rect.bottom, this.cropRectBackgroundPaint);
                canvas.drawRect((float)rect.left, (float)rect.top, (float)rect.right, (float)rect.bottom, this.cropRectBorderPaint);

                float left;
                float top;
                float right;
                float bottom;
                // The focus border is chosen by reference, so it appears only when
                // setExternalFocusRect received one of the Rect objects held in the list.
                if (this.externalFocusRect == rect) {
                    canvas.drawRect((float)rect.left, (float)rect.top, (float)rect.right, (float)rect.bottom, this.externalFocusRectBorderPaint);
                }

                left = (float)rect.left;
                top = (float)rect.top;
                right = (float)rect.right;
                bottom = (float)rect.bottom;
                if (this.cornerBitmapLeftTop != null || this.cornerBitmapLeftBottom != null || this.cornerBitmapRightTop != null || this.cornerBitmapRightBottom != null) {
                    if (this.cornerBitmapLeftTop != null) {
                        // tempBitmapRect is reused for each bitmap, so drawing allocates no Rect.
                        // Halving uses integer division before the float cast, so a 25 px wide
                        // bitmap starts 12 px left of the corner. A null source and a destination
                        // of the bitmap's own size draw it unscaled and centered on the corner.
                        int bitmapWidth = this.cornerBitmapLeftTop.getWidth();
                        int bitmapHeight = this.cornerBitmapLeftTop.getHeight();
                        this.tempBitmapRect.left = (int) (left - (float) (bitmapWidth / 2));
                        this.tempBitmapRect.top = (int)(top - (float)(bitmapHeight / 2));
                        this.tempBitmapRect.right = this.tempBitmapRect.left + bitmapWidth;
                        this.tempBitmapRect.bottom = this.tempBitmapRect.top + bitmapHeight;
                        canvas.drawBitmap(this.cornerBitmapLeftTop, null, this.tempBitmapRect, null);
                    }

                    if (this.cornerBitmapLeftBottom != null) {
                        int bitmapWidth = this.cornerBitmapLeftBottom.getWidth();
                        int bitmapHeight = this.cornerBitmapLeftBottom.getHeight();
                        this.tempBitmapRect.left = (int) (left - (float)(bitmapWidth / 2));
                        this.tempBitmapRect.top = (int) (bottom - (float)(bitmapHeight / 2));
                        this.tempBitmapRect.right = this.tempBitmapRect.left + bitmapWidth;
                        this.tempBitmapRect.bottom = this.tempBitmapRect.top + bitmapHeight;
                        canvas.drawBitmap(this.cornerBitmapLeftBottom, null, this.tempBitmapRect, null);
                    }

                    if (this.cornerBitmapRightTop != null) {
                        int bitmapWidth = this.cornerBitmapRightTop.getWidth();
                        int bitmapHeight = this.cornerBitmapRightTop.getHeight();
                        this.tempBitmapRect.left = (int)(right - (float)(bitmapWidth / 2));
                        this.tempBitmapRect.top = (int)(top - (float)(bitmapHeight / 2));
                        this.tempBitmapRect.right = this.tempBitmapRect.left + bitmapWidth;
                        this.tempBitmapRect.bottom = this.tempBitmapRect.top + bitmapHeight;
                        canvas.drawBitmap(this.cornerBitmapRightTop, null, this.tempBitmapRect, null);
                    }

                    if (this.cornerBitmapRightBottom != null) {
                        int bitmapWidth = this.cornerBitmapRightBottom.getWidth();
                        int bitmapHeight = this.cornerBitmapRightBottom.getHeight();
                        this.tempBitmapRect.left = (int)(right - (float)(bitmapWidth / 2));
                        this.tempBitmapRect.top = (int)(bottom - (float)(bitmapHeight / 2));
                        this.tempBitmapRect.right = this.tempBitmapRect.left + bitmapWidth;
                        this.tempBitmapRect.bottom = this.tempBitmapRect.top + bitmapHeight;
                        canvas.drawBitmap(this.cornerBitmapRightBottom, null, this.tempBitmapRect, null);
                    }
                }
                else {
                    /*
                     * border lines
                     */
                    canvas.drawLine(left, top + this.cornerLineStrokeWidth / 2, right, top + this.cornerLineStrokeWidth / 2, this.cornerLinePaint);
                    // Each side line is inset by half its stroke width, so the whole stroke lies
                    // inside the rectangle.
                    canvas.drawLine(right - this.cornerLineStrokeWidth / 2, top, right - this.cornerLineStrokeWidth / 2, bottom, this.cornerLinePaint);
                    canvas.drawLine(left, bottom - this.cornerLineStrokeWidth / 2, right, bottom - this.cornerLineStrokeWidth / 2, this.cornerLinePaint);
                    canvas.drawLine(left + this.cornerLineStrokeWidth / 2, bottom, left + this.cornerLineStrokeWidth / 2, top, this.cornerLinePaint);

                    /*
                     * left top
                     */
                    canvas.drawLine(left - this.cornerStrokeWidth / 2, top, left - this.cornerStrokeWidth / 2, top + this.cornerLength, this.cornerPaint);
                    // Brackets sit outside the rectangle, offset by half of cornerStrokeWidth.
                    // Each horizontal arm starts a full stroke width past the corner, so it covers
                    // the square where it meets the vertical arm.
                    canvas.drawLine(left - this.cornerStrokeWidth, top - this.cornerStrokeWidth / 2, left + this.cornerLength, top - this.cornerStrokeWidth / 2, this.cornerPaint);


                    /*
                     * top right
                     */
                    canvas.drawLine(right - this.cornerLength, top - this.cornerStrokeWidth / 2, right + this.cornerStrokeWidth, top - this.cornerStrokeWidth / 2, this.cornerPaint);
                    canvas.drawLine(right + this.cornerStrokeWidth / 2, top, right + this.cornerStrokeWidth / 2, top + this.cornerLength, this.cornerPaint);

                    /*
                     * right bottom
                     */
                    canvas.drawLine(right + this.cornerStrokeWidth / 2, bottom - this.cornerLength, right + this.cornerStrokeWidth / 2, bottom + this.cornerStrokeWidth, this.cornerPaint);
                    canvas.drawLine(right - this.cornerLength, bottom + this.cornerStrokeWidth / 2, right + this.cornerStrokeWidth, bottom + this.cornerStrokeWidth / 2, this.cornerPaint);


                    /*
                     * bottom left
                     */
                    canvas.drawLine(left - this.cornerStrokeWidth, bottom + this.cornerStrokeWidth / 2, left + this.cornerLength, bottom + this.cornerStrokeWidth / 2, this.cornerPaint);
                    canvas.drawLine(left - this.cornerStrokeWidth / 2, bottom, left - this.cornerStrokeWidth / 2, bottom - this.cornerLength, this.cornerPaint);
                }

                // The listener runs after each visible rectangle, so whatever it draws lies above
                // that rectangle but beneath later ones.
                if (this.drawListener != null) {
                    this.drawListener.onDraw(rect, canvas);
                }
            }
        }
    }

    /**
     * Any size change resets every rectangle to its default stacked layout at offsets 0,
     * stackOffset, twice stackOffset and so on, discarding the user's edits; it requests no redraw
     * itself.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        int offset = 0;
        for (CropRectData data : this.cropRectDataList) {
            this.layoutDefaultRect(data.rect, offset);
            offset += this.stackOffset;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!this.isEnabled()) {
            return false;
        }
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Every gesture starts with cleared selection state, so a press outside every
                // rectangle leaves selectedRect null.
                this.hasMoved = false;
                this.selectedRect = null;
                this.touchedEdge = ETouchedEdgeType.ENone;
                this.touchMoveType = ETouchMoveType.ENone;
                float x = event.getX();
                float y = event.getY();
                this.lastTouchPoint.set(x, y);
                this.downTouchPoint.set(x, y);
                Rect targetHitRect = null;

                // Hit-tests from the last rectangle down, which is the topmost one drawn. Each is
                // grown by touchEffectSize on every side in the reused touchHitRect, so a touch
                // that far outside still grabs it. Hidden rectangles are tested too.
                for(int i = this.cropRectDataList.size() - 1; i >= 0; --i) {
                    Rect rect = this.cropRectDataList.get(i).rect;
                    this.touchHitRect.left = rect.left - this.touchEffectSize;
                    this.touchHitRect.top = rect.top - this.touchEffectSize;
                    this.touchHitRect.right = rect.right + this.touchEffectSize;
                    this.touchHitRect.bottom = rect.bottom + this.touchEffectSize;
                    if (this.touchHitRect.contains((int)x, (int)y)) {
                        targetHitRect = rect;
                        break;
                    }
                }

                if (targetHitRect != null) {
                    // Left is tested before right and top before bottom, so on a rectangle
                    // narrower than twice touchEffectSize the left edge wins. Example:
                    // touchEffectSize 40, left 100 and x 130 are 30 apart and select ELeft, which
                    // becomes ELeftTop if y is also within 40 of the top.
                    if (Math.abs((float)targetHitRect.left - x) <= (float)this.touchEffectSize) {
                        this.touchMoveType = ETouchMoveType.EEdge;
                        this.touchedEdge = ETouchedEdgeType.ELeft;
                        if (Math.abs((float)targetHitRect.top - y) <= (float)this.touchEffectSize) {
                            this.touchedEdge = ETouchedEdgeType.ELeftTop;
                        }
                        else if (Math.abs((float)targetHitRect.bottom - y) <= (float)this.touchEffectSize) {
                            this.touchedEdge = ETouchedEdgeType.EBottomLeft;
                        }
                    }
                    else if (Math.abs((float)targetHitRect.right - x) <= (float)this.touchEffectSize) {
                        this.touchMoveType = ETouchMoveType.EEdge;
                        this.touchedEdge = ETouchedEdgeType.ERight;
                        if (Math.abs((float)targetHitRect.top - y) <= (float)this.touchEffectSize) {
                            this.touchedEdge = ETouchedEdgeType.ETopRight;
                        }
                        else if (Math.abs((float)targetHitRect.bottom - y) <= (float)this.touchEffectSize) {
                            this.touchedEdge = ETouchedEdgeType.ERightBottom;
                        }
                    }
                    else if (Math.abs((float)targetHitRect.top - y) <= (float)this.touchEffectSize) {
                        this.touchMoveType = ETouchMoveType.EEdge;
                        this.touchedEdge = ETouchedEdgeType.ETop;
                    }
                    else if (Math.abs((float)targetHitRect.bottom - y) <= (float)this.touchEffectSize) {
                        this.touchMoveType = ETouchMoveType.EEdge;
                        this.touchedEdge = ETouchedEdgeType.EBottom;
                    }
                    else {
                        // Only a touch farther than touchEffectSize from every side becomes a
                        // drag, and onDown is reported only when dragging is disabled.
                        this.touchMoveType = ETouchMoveType.ERect;
                        if (!this.isCropRectCanMove && this.touchEventListener != null) {
                            this.touchEventListener.onDown(targetHitRect, (int) x, (int) y);
                        }
                    }
                }

                this.selectedRect = targetHitRect;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Hands interception back to the parent, which every ACTION_MOVE had blocked.
                this.getParent().requestDisallowInterceptTouchEvent(false);
                x = event.getX();
                y = event.getY();
                // A gesture that moved gets one more constrainRect and no callbacks, and this path
                // requests no redraw. Without a move, a tap on empty space reports onClick(null)
                // unless cropRectAddFromExternal is set, a tap inside reports onUp with moved
                // false, a tap on a corner reports onClick with that corner, and a tap on a plain
                // side reports nothing.
                if (this.hasMoved) {
                    this.constrainRect(this.selectedRect);
                }
                else if (this.selectedRect == null) {
                    if (!this.cropRectAddFromExternal) {
                        if (this.touchEventListener != null) {
                            this.touchEventListener.onClick(null, x, y, ETouchedEdgeType.ENone);
                        }
                    }
                }
                else if (this.touchMoveType == ETouchMoveType.ERect) {
                    if (this.touchEventListener != null) {
                        this.touchEventListener.onUp(this.selectedRect, false, (int) x, (int) y);
                    }
                }
                else if (this.touchedEdge == ETouchedEdgeType.ELeftTop
                        || this.touchedEdge == ETouchedEdgeType.ETopRight
                        || this.touchedEdge == ETouchedEdgeType.ERightBottom
                        || this.touchedEdge == ETouchedEdgeType.EBottomLeft) {
                    if (this.touchEventListener != null) {
                        this.touchEventListener.onClick(this.selectedRect, x, y, this.touchedEdge);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The move threshold is 3 px on either axis, checked against the down point;
                // casting to int first means a 3.9 px drift still counts as no move.
                if (Math.abs((int)(event.getX() - this.downTouchPoint.x)) > 3.0F) {
                    this.hasMoved = true;
                }
                else if (Math.abs((int)(event.getY() - this.downTouchPoint.y)) > 3.0F) {
                    this.hasMoved = true;
                }
                x = event.getX();
                y = event.getY();
                // Moves apply whole pixels only: deltas are truncated to int and lastTouchPoint
                // advances by the same amount, so the remainder is kept. Example: last x 100.0 and
                // x 102.7 apply 2 and leave last x at 102.0; the next x of 103.4 applies 1.
                if (this.selectedRect != null) {
                    int deltaX;
                    int deltaY;
                    // A resize moves only the edges its edge type names; constrainRect then
                    // enforces the minimum size and the bounds.
                    if (this.touchMoveType == ETouchMoveType.EEdge) {
                        if (this.touchedEdge == ETouchedEdgeType.ELeftTop) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.offset(deltaX, deltaY);
                            this.selectedRect.left += deltaX;
                            this.selectedRect.top += deltaY;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.ETop) {
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.y += deltaY;
                            this.selectedRect.top += deltaY;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.ETopRight) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.offset(deltaX, deltaY);
                            this.selectedRect.right += deltaX;
                            this.selectedRect.top += deltaY;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.ERight) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            this.lastTouchPoint.x += deltaX;
                            this.selectedRect.right += deltaX;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.ERightBottom) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.offset(deltaX, deltaY);
                            this.selectedRect.right += deltaX;
                            this.selectedRect.bottom += deltaY;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.EBottom) {
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.y += deltaY;
                            this.selectedRect.bottom += deltaY;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.EBottomLeft) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.offset(deltaX, deltaY);
                            this.selectedRect.left += deltaX;
                            this.selectedRect.bottom += deltaY;
                        }
                        else if (this.touchedEdge == ETouchedEdgeType.ELeft) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            this.lastTouchPoint.x += deltaX;
                            this.selectedRect.left += deltaX;
                        }
                    }
                    else if (this.touchMoveType == ETouchMoveType.ERect) {
                        // A drag shifts all four edges by the same delta, so the size is
                        // unchanged. With moving disabled the listener still hears onMove, with
                        // zero deltas, and the rectangle stays put.
                        if (this.isCropRectCanMove) {
                            deltaX = (int)(x - this.lastTouchPoint.x);
                            deltaY = (int)(y - this.lastTouchPoint.y);
                            this.lastTouchPoint.offset(deltaX, deltaY);
                            this.selectedRect.left += deltaX;
                            this.selectedRect.right += deltaX;
                            this.selectedRect.top += deltaY;
                            this.selectedRect.bottom += deltaY;
                            if (this.touchEventListener != null) {
                                this.touchEventListener.onMove(this.selectedRect, (int)x, (int)y, deltaX, deltaY);
                            }
                        }
                        else if (this.touchEventListener != null) {
                            this.touchEventListener.onMove(this.selectedRect, (int)x, (int)y, 0, 0);
                        }
                    }

                    // Clamps after every step, so between events the rectangle is never shown
                    // outside the image or below the minimum size.
                    this.constrainRect(this.selectedRect);
                    this.invalidate();
                }

                // Blocks parent interception on every move, even when no rectangle is selected,
                // until ACTION_UP or ACTION_CANCEL releases it.
                this.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches by reference, not by coordinates, and removes every entry holding that Rect. Walking
     * backwards keeps remove(i) from skipping the entry after a removal. Clears selectedRect if it
     * was that Rect, and redraws only when something was removed.
     */
    public void removeCropRect(Rect rect) {
        boolean removed = false;
        if (rect != null && this.cropRectDataList != null) {
            if (this.selectedRect == rect) {
                this.selectedRect = null;
            }

            for (int i = this.cropRectDataList.size() - 1; i >= 0; --i) {
                CropRectData data = this.cropRectDataList.get(i);
                if (data != null) {
                    if (data.rect == rect) {
                        this.cropRectDataList.remove(i);
                        removed = true;
                    }
                }
            }

            if (removed) {
                this.invalidate();
            }
        }
    }

    /**
     * Puts every rectangle back at its default stacked position and redraws; does nothing until
     * init has finished.
     */
    public void resetSimpleCropOverlayView() {
        if (this.initialized) {
            int offset = 0;
            for (CropRectData data : this.cropRectDataList) {
                this.layoutDefaultRect(data.rect, offset);
                offset += this.stackOffset;
            }
            this.invalidate();
        }
    }

    /**
     * Sets the hidden flag on every entry and redraws; returns false only when the list is absent.
     */
    public boolean setAllCropLayerHidden(boolean hidden) {
        if (this.cropRectDataList == null) {
            return false;
        }

        for (int i = this.cropRectDataList.size() - 1; i >= 0; i--) {
            CropRectData data = this.cropRectDataList.get(i);
            CropRectData.setHidden(data, hidden);
        }
        this.invalidate();

        return true;
    }

    /**
     * Copies the values into the existing bitmapRect, so the caller's Rect is not kept. The first
     * call also re-lays out rectangles added earlier, which were placed against an empty
     * bitmapRect. It requests no redraw.
     */
    public void setBitmapRect(Rect rect) {
        if (rect == null) {
            return;
        }

        this.bitmapRect.left = rect.left;
        this.bitmapRect.top = rect.top;
        this.bitmapRect.right = rect.right;
        this.bitmapRect.bottom = rect.bottom;
        if (!this.boundsSet) {
            this.boundsSet = true;
            int offset = 0;
            for (CropRectData data : this.cropRectDataList) {
                this.layoutDefaultRect(data.rect, offset);
                offset += this.stackOffset;
            }
        }
    }

    public void setCornerColor(int color) {
        this.cornerPaint.setColor(color);
    }

    public void setCornerLineColor(int color) {
        this.cornerLinePaint.setColor(color);
    }

    /**
     * Searches from the end for the entry holding this exact Rect, sets its hidden flag and
     * redraws; returns whether such an entry was found.
     */
    public boolean setCropLayerHidden(Rect rect, boolean hidden) {
        if (rect == null) {
            return false;
        }

        if (this.cropRectDataList == null) {
            return false;
        }

        boolean succeed = false;
        for (int i = this.cropRectDataList.size() - 1; i >= 0; i--) {
            CropRectData data = this.cropRectDataList.get(i);
            if (data.rect == null) {
                continue;
            }

            if (data.rect != rect) {
                continue;
            }

            CropRectData.setHidden(data, hidden);
            succeed = true;
            break;
        }

        if (succeed) {
            this.invalidate();
        }

        return succeed;
    }

    /**
     * Any non-null argument switches onDraw to bitmap corners, and passing all nulls returns to
     * drawn brackets; no redraw is requested.
     */
    public void setCropOverlayCornerBitmap(Bitmap bitmapLeftTop, Bitmap bitmapRightTop, Bitmap bitmapRightBottom, Bitmap bitmapLeftBottom) {
        this.cornerBitmapLeftTop = bitmapLeftTop;
        this.cornerBitmapRightTop = bitmapRightTop;
        this.cornerBitmapRightBottom = bitmapRightBottom;
        this.cornerBitmapLeftBottom = bitmapLeftBottom;
    }

    public void setCropRectBackgroundColor(int color) {
        this.cropRectBackgroundPaint.setColor(color);
    }

    public void setCropRectBorderColor(int color) {
        this.cropRectBorderPaint.setColor(color);
    }

    /**
     * Appends to the current rectangles rather than replacing them. The caller's Rect objects
     * become the ones that drags edit, and null entries are skipped. Positions are taken as given
     * until the first setBitmapRect, a size change or a reset moves them to the defaults.
     */
    public void setCropRectList(ArrayList<Rect> rectList) {
        if (rectList != null) {
            if (rectList.size() > 0) {
                for (Rect rect : rectList) {
                    if (rect == null) {
                        continue;
                    }

                    CropRectData data = new CropRectData();
                    data.rect = rect;
                    this.cropRectDataList.add(data);
                }
                this.invalidate();
            }
        }
    }

    /**
     * Only a Rect that is the same object as one in the list gets the focus border; null removes
     * it.
     */
    public void setExternalFocusRect(Rect externalFocusRect) {
        this.externalFocusRect = externalFocusRect;
        this.invalidate();
    }

    public void setExternalFocusRectBorderColor(int color) {
        this.externalFocusRectBorderPaint.setColor(color);
    }

    public void setIsCropRectAddFromExternal(boolean flag) {
        this.cropRectAddFromExternal = flag;
    }

    public void setIsCropRectCanMove(boolean flag) {
        this.isCropRectCanMove = flag;
    }

    public void setIsInitFillMode(boolean flag) {
        this.initFillMode = flag;
    }

    public void setOnCropRectDrawListener(OnCropRectDrawListener listener) {
        this.drawListener = listener;
    }

    public void setOnCropRectTouchEventListener(OnCropRectTouchEventListener listener) {
        this.touchEventListener = listener;
    }

    /**
     * Takes dp. Values under 20 are ignored, so this setter never brings the edge band below its
     * 20 dp default. When the converted band exceeds 50 px, the minimum crop size is set from the
     * same dp value. Example: where dip2px turns 30 into 90 px both become 90 px, and where it
     * gives 30 px only the band changes.
     */
    public void setTouchEffectSize(int size) {
        if (size < 20) {
            return;
        }
        this.touchEffectSize = DisplayUtil.dip2px(this.getContext(), size);
        if (this.touchEffectSize > 50) {
            this.minCropWidth = DisplayUtil.dip2px(this.getContext(), size);
            this.minCropHeight = this.minCropWidth;
        }
    }

    /**
     * Pairs a rectangle with its hidden flag; onDraw skips hidden entries, but they can still be
     * hit by touch.
     */
    public static class CropRectData {
        public Rect rect;
        public boolean hidden;

        /**
         * Returns the value it was given.
         */
        public static boolean setHidden(CropRectData data, boolean hidden) {
            data.hidden = hidden;
            return hidden;
        }
    }

    /**
     * Called from onDraw after each visible rectangle is painted, with the same canvas.
     */
    public interface OnCropRectDrawListener {
        void onDraw(Rect rect, Canvas canvas);
    }

    /**
     * onClick gets a null rect for a tap on empty space. This view raises onDown only for an
     * interior press while moving is disabled, onMove for each interior ACTION_MOVE, and onUp only
     * for an interior tap, with moved false.
     */
    public interface OnCropRectTouchEventListener {
        void onClick(Rect rect, float x, float y, ETouchedEdgeType edgeType);
        void onDown(Rect rect, int x, int y);
        void onMove(Rect rect, int x, int y, int deltaX, int deltaY);
        void onUp(Rect rect, boolean moved, int x, int y);
    }

    /**
     * Scratch rectangle that onDraw overwrites for each corner bitmap.
     */
    public Rect tempBitmapRect = new Rect();
    /**
     * Set at the end of init; resetSimpleCropOverlayView does nothing until it is true.
     */
    public boolean initialized;
}
