/*
 * Lets the user place rectangles over a preview frame and then blurs those regions in every frame
 * of a video file. Each rectangle lives in a SimpleCropImageView child; processData keeps one mark
 * per rectangle, and the mark's id is the identity hash of its Rect. The usual order of calls is:
 * set the preview image (which adds a first layer), set the input and output paths and listeners,
 * then call startProcess. startProcess hands the job to VideoBaseMarkComposer, whose frame
 * callback clears the target canvas and draws a downscaled, stack-blurred, rescaled copy of each
 * mark's region at the mark's position. Listener calls are posted to the main looper, and stop()
 * ends a run through a shared AtomicBoolean.
 */
package com.selnelor.mediaedit.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.vellatro.mediaeditbase.util.BitmapUtil;
import com.vellatro.mediaeditbase.view.SimpleCropImageView;
import com.vellatro.mediaeditbase.view.SimpleCropOverlayView;
import com.selnelor.mediaedit.tool.VideoBaseMarkComposer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.qiujuer.genius.blur.StackBlur;

/**
 * <p>
 * Description: 视频去水印布局类           <br/>
 */
public class VideoMarkEraseLayout extends FrameLayout
{
    /**
     * The kind of click passed to OnLayerButtonClickListener. onClick maps the overlay's four
     * corner edge types to the button values and ENone to EClickBlank.
     */
    public enum EMarkClickType
    {
        EClickBlank,
        EClickInBounds,
        EClickButtonLeftTop,
        EClickButtonTopRight,
        EClickButtonRightBottom,
        EClickButtonBottomLeft
    }
    public SimpleCropImageView cropImageView;
    /**
     * Set once the automatic layer added by setPreviewImageSource succeeds, so later preview
     * images do not add another layer.
     */
    public boolean previewLayerAdded;


    /**
     * Does not create the crop view, so createCropView and bindCropTouchListener must be called
     * before any method that touches cropImageView.
     */
    public VideoMarkEraseLayout(Context context)
    {
        super(context);
    }
    public VideoMarkEraseLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        createCropView();
        bindCropTouchListener();
    }
    public VideoMarkEraseLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        createCropView();
        bindCropTouchListener();
    }

    /**
     * This setter and the styling setters below forward straight to the crop view and expect it to
     * exist.
     */
    public void setMarkBackgroundColor(int color)
    {
        cropImageView.setCropRectBackgroundColor(color);
    }
    public void setMarkBorderColor(int color)
    {
        cropImageView.setCropRectBorderColor(color);
    }
    public void setMarkCornerLineColor(int color)
    {
        cropImageView.setCornerLineColor(color);
    }
    public void setMarkCornerColor(int color)
    {
        cropImageView.setCornerColor(color);
    }
    public void setMarkTouchEffectSize(int effectSize)
    {
        cropImageView.setTouchEffectSize(effectSize);
    }

    public void setLayerButtonBitmap(Bitmap leftTopBitmap, Bitmap rightTopBitmap, Bitmap rightBottomBitmap, Bitmap leftBottomBitmap)
    {
        // Unlike the other setters, this one returns quietly when the crop view is missing.
        if (null == cropImageView)
            return;
        cropImageView.setCropOverlayCornerBitmap(leftTopBitmap, rightTopBitmap, rightBottomBitmap, leftBottomBitmap);
    }

    public boolean setAllLayerHidden(boolean isHidden)
    {
        return cropImageView.setAllCropLayerHidden(isHidden);
    }

    /**
     * Adds a crop rect and a matching mark. The returned id is the rect object's identity hash,
     * and 0 means the crop view refused the rect. The id stays the same while the rect is moved,
     * and lookups compare against the identity hash of each mark's rect.
     */
    public int addEraseLayer()
    {
        Rect rect = cropImageView.addCropRect();
        if (null == rect)
            return 0;
        // Redraws the overlay so the new rect shows at once.
        cropImageView.refreshOverlayView();
        VideoMarkEraseData data = new VideoMarkEraseData();
        // The list is created lazily, so every reader of marks checks it for null.
        if (null == processData.marks)
            processData.marks = new ArrayList<>();
        processData.marks.add(data);
        data.cropRect = rect;
        return System.identityHashCode(rect);
    }
    /**
     * Same contract as addEraseLayer(), but the crop view places the new rect around the given
     * center point.
     */
    public int addEraseLayer(float centerX, float centerY)
    {
        Rect rect = cropImageView.addCropRectWithCenterPoint(centerX, centerY);
        if (null == rect)
            return 0;
        cropImageView.refreshOverlayView();
        VideoMarkEraseData data = new VideoMarkEraseData();
        if (null == processData.marks)
            processData.marks = new ArrayList<>();
        processData.marks.add(data);
        data.cropRect = rect;
        return System.identityHashCode(rect);
    }
    /**
     * Counts marks, not crop rects, and returns 0 while the list is still null.
     */
    public int getMarkLayerCount()
    {
        int count = 0;
        if (null != processData.marks)
            count += processData.marks.size();
        return count;
    }
    /**
     * Scans from the end and stops at the first mark whose rect hash equals id, removing both the
     * mark and its rect from the crop view. An unknown id changes nothing.
     */
    public void removeEraseLayer(int id)
    {
        if (null == processData.marks)
            return;
        for (int i = processData.marks.size() - 1; i >= 0; --i)
        {
            VideoMarkEraseData data = processData.marks.get(i);
            if (null == data || null == data.cropRect)
                continue;
            if (System.identityHashCode(data.cropRect) == id)
            {
                processData.marks.remove(i);
                cropImageView.removeCropRect(data.cropRect);
                cropImageView.refreshOverlayView();
                break;
            }
        }
    }
    /**
     * Returns false when no mark matches id; otherwise returns whatever the crop view reports for
     * hiding that rect.
     */
    public boolean setLayerHidden(int id, boolean isHidden)
    {
        if (null == processData.marks)
            return false;
        VideoMarkEraseData data = null;
        for (VideoMarkEraseData item : processData.marks)
        {
            if (null == item || null == item.cropRect)
                continue;
            if (System.identityHashCode(item.cropRect) == id)
            {
                data = item;
                break;
            }
        }
        if (null == data)
            return false;
        return cropImageView.setCropLayerHidden(data.cropRect, isHidden);
    }

    /**
     * Sets the time window for the whole job. Both bounds are compared directly with frameTimeUS
     * in the frame callback, so they use its unit. Example: start 1000000, end 3000000 draws only
     * frames whose time lies in [1000000, 3000000]. When startFrame >= endFrame the call is
     * ignored.
     */
    public void setMarkFrameStartFrame(long startFrame, long endFrame)
    {
        if (startFrame >= endFrame)
            return;
        processData.startFrame = startFrame;
        processData.endFrame = endFrame;
    }
    /**
     * Per-mark window. The loop does not break, so every mark whose rect hash equals id is
     * updated.
     */
    public void setMarkFrameStartFrame(int id, long startFrame, long endFrame)
    {
        if (startFrame >= endFrame)
            return;
        if (null == processData.marks)
            return;
        for (VideoMarkEraseData data : processData.marks)
        {
            if (null == data || null == data.cropRect)
                continue;
            if (System.identityHashCode(data.cropRect) == id)
            {
                data.startFrame = startFrame;
                data.endFrame = endFrame;
            }
        }
    }

    /**
     * Replaced by a new instance on each startProcess, so the composer watches the flag of its own
     * run.
     */
    public AtomicBoolean stopFlag = new AtomicBoolean(false);
    /**
     * Returns false when the crop view has no rects or the input path is not an existing regular
     * file; otherwise returns the result of composer.start.
     */
    public boolean startProcess()
    {
        List<Rect> rectList = cropImageView.getCropRectList();
        if (null == rectList || rectList.size() <= 0)
            return false;
        if (null == processData.marks)
            processData.marks = new ArrayList<>();
        // Marks are rebuilt from the crop view's current rects. Each mark gets default fields (no
        // time window, no caches), and ids still match because the same Rect objects are reused.
        processData.marks.clear();
        for (Rect rect : rectList)
        {
            VideoMarkEraseData data = new VideoMarkEraseData();
            processData.marks.add(data);
            data.cropRect = rect;
        }
        // Runs after the marks have already been rebuilt, so a missing file still leaves marks
        // replaced.
        File file = new File(inputVideoPath);
        if (!file.exists() || !file.isFile())
            return false;
        // A fresh flag keeps an earlier stop() from ending this run at once.
        stopFlag = new AtomicBoolean(false);

        // Kept in a final local so the callbacks can reach getError and getCurrentFrameBitmap.
        final VideoBaseMarkComposer composer = new VideoBaseMarkComposer();
        return composer.start(
                inputVideoPath, outputVideoPath, null,
                VideoBaseMarkComposer.EComposeQualityType.EQualityNormal, stopFlag,
                new VideoBaseMarkComposer.OnComposerStateListener() {
                    @Override
                    public void onFinish(String srcFile, String dstFile, long duration)
                    {
                        if (null == processStateListener)
                            return;
                        // Each callback posts through a new Handler on the main looper, so the
                        // listener runs on that looper's thread. The same what value is sent and
                        // checked. The listener is checked again on delivery because it may have
                        // been cleared in between.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                if ((null != msg) && (msg.what == 4624)) {
                                    if (null != processStateListener) {
                                        processStateListener.onProcessFinished(inputVideoPath, outputVideoPath);
                                    }
                                }
                            }
                        }.sendEmptyMessage(4624);
                    }

                    @Override
                    public void onProgress(String srcFile, String dstFile, final int progress)
                    {
                        if (null == processStateListener)
                            return;
                        // progress is captured as final so the posted handler can read it later.
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                if ((null != msg) && (msg.what == 4624)) {
                                    if (null != processStateListener) {
                                        processStateListener.onProgress(inputVideoPath, outputVideoPath, progress);
                                    }
                                }
                            }
                        }.sendEmptyMessage(4624);
                    }

                    @Override
                    public void onInterrupt(final String errorCode, String dstFile)
                    {
                        if (null == processStateListener)
                            return;
                        new Handler(Looper.getMainLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                if ((null != msg) && (msg.what == 4624)) {
                                    if (null != processStateListener) {
                                        // The composer turns the raw error code into the text
                                        // given to the listener.
                                        processStateListener.onProcessFailed(inputVideoPath, outputVideoPath, composer.getError(errorCode));
                                    }
                                }
                            }
                        }.sendEmptyMessage(4624);
                    }

                    // Called by the composer with each frame and a target canvas. It returns false
                    // without drawing when a precondition or the job window fails, and returns
                    // true once every active mark has been drawn.
                    @Override
                    public boolean onFrameBitmapProcess(String srcFile, String dstFile, Canvas targetCanvas, long frameTimeUS, Object frameObj)
                    {
                        // previewImage is only checked for null here. Without it, every frame
                        // posts a failure and draws nothing.
                        if (null == previewImage)
                        {
                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    if ((null != msg) && (msg.what == 4624)) {
                                        if (null != processStateListener) {
                                            processStateListener.onProcessFailed(inputVideoPath, outputVideoPath, "any preview image bitmap not set!");
                                        }
                                    }
                                }
                            }.sendEmptyMessage(4624);
                            return false;
                        }

                        if (null == processData.marks)
                        {
                            new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    if ((null != msg) && (msg.what == 4624)) {
                                        if (null != processStateListener) {
                                            processStateListener.onProcessFailed(inputVideoPath, outputVideoPath, "there is not any mark");
                                        }
                                    }
                                }
                            }.sendEmptyMessage(4624);
                            return false;
                        }

                        // Job window test: frames before startFrame are skipped, and frames after
                        // endFrame are skipped only when endFrame is 0 or more (-1 means no end).
                        if (processData.startFrame > frameTimeUS)
                            return false;
                        if (processData.endFrame >= 0 && processData.endFrame < frameTimeUS)
                            return false;

                        // CLEAR mode turns every canvas pixel transparent, so only the blurred
                        // patches drawn below remain. The Paint is built once and cached on
                        // processData.
                        if (processData.marks.size() > 0)
                        {
                            if (null == processData.clearPaint)
                            {
                                Paint paint = new Paint();
                                paint.setColor(0x00000000);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                                processData.clearPaint = paint;
                            }
                            targetCanvas.drawPaint(processData.clearPaint);
                        }
                        // Each mark applies its own window with the same rules as the job window.
                        for (int i = 0; i < processData.marks.size(); ++i)
                        {
                            VideoMarkEraseData data = processData.marks.get(i);
                            if (data.startFrame > frameTimeUS)
                                continue;
                            if (data.endFrame >= 0 && data.endFrame < frameTimeUS)
                                continue;

                            // The crop view's mapping of the on-screen rect is cached on the
                            // mark's first processed frame. Moving the rect during a run therefore
                            // no longer changes the region being blurred.
                            if (null == data.actualCropRect)
                                data.actualCropRect = cropImageView.getActualCropRect(data.cropRect);

                            if (null == data.actualCropRectRatio)
                                data.actualCropRectRatio = cropImageView.getActualCropRectRatio(data.cropRect);

                            // Four bytes per pixel of the mapped rect, allocated once per mark.
                            // Example: 200x100 gives 80000 bytes, in native byte order.
                            if (null == data.buffer)
                                data.buffer = ByteBuffer.allocateDirect(
                                        data.actualCropRect.width() * data.actualCropRect.height() * 4)
                                        .order(ByteOrder.nativeOrder());

                            Bitmap bitmap;
                            // The first call gets no earlier bitmaps and the second gets
                            // firstBitmap; both results are kept on the mark. Every later call
                            // gets both kept bitmaps.
                            if (null == data.firstBitmap)
                            {
                                bitmap = composer.getCurrentFrameBitmap(frameObj, data.buffer,
                                        null, null,
                                        data.actualCropRectRatio.left, data.actualCropRectRatio.top,
                                        data.actualCropRectRatio.right, data.actualCropRectRatio.bottom);
                                data.firstBitmap = bitmap;
                            }
                            else if (null == data.secondBitmap)
                            {
                                bitmap = composer.getCurrentFrameBitmap(frameObj, data.buffer,
                                        data.firstBitmap, null,
                                        data.actualCropRectRatio.left, data.actualCropRectRatio.top,
                                        data.actualCropRectRatio.right, data.actualCropRectRatio.bottom);
                                data.secondBitmap = bitmap;
                            }
                            else
                            {
                                bitmap = composer.getCurrentFrameBitmap(frameObj, data.buffer,
                                        data.firstBitmap, data.secondBitmap,
                                        data.actualCropRectRatio.left, data.actualCropRectRatio.top,
                                        data.actualCropRectRatio.right, data.actualCropRectRatio.bottom);
                            }

                            // When either side exceeds 64 px, the scale is fixed on the first such
                            // frame as 64 divided by the longer side. Example: 256x128 gives scale
                            // 0.25 and a 64x32 bitmap. A scale within 0.001 of 1 skips resizing.
                            // The previous scaled bitmap is passed in and the result is stored
                            // back.
                            if (bitmap.getWidth() > 64 || bitmap.getHeight() > 64)
                            {
                                if (data.scale < 0)
                                {
                                    int max = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
                                    data.scale = 64.0f / (float)max;
                                }
                                if (Math.abs(1.0f - data.scale) > 0.001)
                                {
                                    bitmap = BitmapUtil.getScaleBitmap(bitmap, data.scaledBitmap,
                                            null, data.scale, false, false);
                                    data.scaledBitmap = bitmap;
                                }
                            }

                            // The radius is fixed once at a quarter of the shorter side of the
                            // possibly scaled bitmap. Example: 64x32 gives 8. A shorter side under
                            // 4 gives radius 0, so no blur is applied.
                            if (data.blurRadius < 0)
                            {
                                int kernel = bitmap.getWidth();
                                if (kernel > bitmap.getHeight())
                                    kernel = bitmap.getHeight();
                                data.blurRadius = kernel / 4;
                            }
                            if (data.blurRadius >= 1)
                                bitmap = StackBlur.blurNatively(bitmap, data.blurRadius, true);

                            // The scale > 0 test is needed because an unset scale stays -1, and |1
                            // - (-1)| = 2 would otherwise pass the tolerance check. Example: scale
                            // 0.25 gives inverse 4, turning 64x32 back into 256x128.
                            if (data.scale > 0 && Math.abs(1.0f - data.scale) > 0.001)
                            {
                                if (data.inverseScale < 0)
                                    data.inverseScale = 1.0f / data.scale;
                                bitmap = BitmapUtil.getScaleBitmap(bitmap, data.scaledBackBitmap,
                                        null, data.inverseScale, false, false);
                                data.scaledBackBitmap = bitmap;
                            }
                            // Drawn with no Paint at the mapped rect's top-left, in the canvas
                            // that was cleared above.
                            targetCanvas.drawBitmap(bitmap, data.actualCropRect.left, data.actualCropRect.top, null);
                        }
                        return true;
                    }
                });
    }
    /**
     * Only sets the shared flag. The composer sees it on its own thread, and startProcess() gives
     * each new run a fresh flag.
     */
    public void stop()
    {
        stopFlag.getAndSet(true);
    }


    /**
     * Adds the crop view as a child that fills the layout. The method is final, so subclasses
     * cannot change what the constructors run.
     */
    public final void createCropView()
    {
        cropImageView = new SimpleCropImageView(getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(cropImageView, lp);
    }
    public final void bindCropTouchListener()
    {
        // Matches rects by object identity (==) against marks, so only rects known to processData
        // trigger callbacks. onMove and onUp are ignored.
        cropImageView.setOnCropRectTouchEventListener(new SimpleCropOverlayView.OnCropRectTouchEventListener() {
            @Override
            public void onDown(Rect rect, int xInView, int yInView)
            {
                if (null == rect)
                    return;
                if (null == processData.marks)
                    return;
                int count = processData.marks.size();
                for (int i = count - 1; i >= 0; --i)
                {
                    VideoMarkEraseData data = processData.marks.get(i);
                    Rect rectInData = data.cropRect;
                    // On a press inside a tracked rect, the focus listener gets that rect's id
                    // with true as its second argument.
                    if (rectInData == rect)
                    {
                        if (null != focusChangeListener)
                        {
                            focusChangeListener.onLayerFocusChanged(System.identityHashCode(rectInData), true);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onMove(Rect rect, int xInView, int yInView, int xShift, int yShift)
            {

            }

            @Override
            public void onUp(Rect rect, boolean isMoveEvent, int xInView, int yInView)
            {

            }

            @Override
            public void onClick(Rect rect, float xInView, float yInView, SimpleCropOverlayView.ETouchedEdgeType edgeType)
            {
                // Nothing is reported while marks is null or no button listener is set. A null
                // rect reports a blank click with its view coordinates.
                if (null == processData.marks)
                    return;
                if (null == buttonClickListener)
                    return;
                if (null == rect)
                {
                    buttonClickListener.onBlankClicked(xInView, yInView);
                    return;
                }
                EMarkClickType markClickType = null;
                if (edgeType == SimpleCropOverlayView.ETouchedEdgeType.ELeftTop)
                {
                    markClickType = EMarkClickType.EClickButtonLeftTop;
                }
                else if (edgeType == SimpleCropOverlayView.ETouchedEdgeType.ETopRight)
                {
                    markClickType = EMarkClickType.EClickButtonTopRight;
                }
                else if (edgeType == SimpleCropOverlayView.ETouchedEdgeType.ERightBottom)
                {
                    markClickType = EMarkClickType.EClickButtonRightBottom;
                }
                else if (edgeType == SimpleCropOverlayView.ETouchedEdgeType.EBottomLeft)
                {
                    markClickType = EMarkClickType.EClickButtonBottomLeft;
                }
                else if (edgeType == SimpleCropOverlayView.ETouchedEdgeType.ENone)
                {
                    markClickType = EMarkClickType.EClickBlank;
                }
                // A rect that belongs to no mark produces no callback.
                int count = processData.marks.size();
                for (int i = count - 1; i >= 0; --i)
                {
                    VideoMarkEraseData data = processData.marks.get(i);
                    Rect rectInData = data.cropRect;
                    if (rectInData == rect)
                    {
                        buttonClickListener.onLayerButtonClicked(System.identityHashCode(rectInData), markClickType);
                        break;
                    }
                }
            }
        });
    }


    /**
     * Shared state: the layer methods and startProcess write it, and the frame callback reads it
     * and fills its caches.
     */
    public VideoProcessData processData = new VideoProcessData();
    /**
     * The private constructor means only this layout creates it. As a non-static inner class, each
     * instance is tied to its layout.
     */
    public class VideoProcessData
    {
        public long startFrame;
        /**
         * -1 means no upper bound. With startFrame at its default 0, every frame whose time is 0
         * or more passes.
         */
        public long endFrame = -1;
        public ArrayList<VideoMarkEraseData> marks;
        public Paint clearPaint;

        private VideoProcessData()
        {
        }
    }
    /**
     * Per-mark settings plus caches filled on the mark's first processed frame. A value of -1 in
     * scale, inverseScale or blurRadius means not yet computed.
     */
    public class VideoMarkEraseData
    {
        public long startFrame;
        public long endFrame = -1;
        public Rect cropRect;
        public Rect actualCropRect;
        public RectF actualCropRectRatio;
        public ByteBuffer buffer;
        public Bitmap firstBitmap;
        public Bitmap secondBitmap;
        public float scale = -1.0f;
        public float inverseScale = -1.0f;
        public int blurRadius = -1;
        public Bitmap scaledBitmap;
        public Bitmap scaledBackBitmap;
    }


    public Bitmap previewImage;
    /**
     * Passing null clears the field but leaves the crop view's image as it was. The first non-null
     * bitmap also adds one default layer, and only if that add succeeds is previewLayerAdded set.
     */
    public void setPreviewImageSource(Bitmap bitmap)
    {
        this.previewImage = bitmap;
        if (null == previewImage)
            return;
        cropImageView.setImageBitmap(previewImage);
        if (!previewLayerAdded && addEraseLayer() != 0)
            previewLayerAdded = true;
    }

    public String inputVideoPath;
    public void setInputVideoPath(String filePath)
    {
        this.inputVideoPath = filePath;
    }

    public String outputVideoPath;
    public void setOutputVideoPath(String filePath)
    {
        this.outputVideoPath = filePath;
    }


    /**
     * Called only from the crop view's onDown callback, which always passes true.
     */
    public interface OnLayerFocusChangeListener
    {
        void onLayerFocusChanged(int id, boolean isLostFocus);
    }
    public OnLayerFocusChangeListener focusChangeListener;
    public void setOnLayerFocusChangeListener(OnLayerFocusChangeListener listener)
    {
        this.focusChangeListener = listener;
    }


    /**
     * Every call is delivered through the main looper. A failure can come from a composer
     * interrupt or from a failed check in the frame callback.
     */
    public interface OnProcessStateListener
    {
        void onProcessFailed(String srcFile, String dstFile, String result);
        void onProcessFinished(String srcFile, String dstFile);
        void onProgress(String srcFile, String dstFile, int progress);
    }
    public OnProcessStateListener processStateListener;
    public void setOnProcessStateListener(OnProcessStateListener listener)
    {
        this.processStateListener = listener;
    }


    /**
     * onBlankClicked comes only from a click outside any rect. Clicks on a tracked rect come
     * through onLayerButtonClicked.
     */
    public interface OnLayerButtonClickListener
    {
        void onBlankClicked(float xInView, float yInView);
        void onLayerButtonClicked(int layerId, EMarkClickType markClickType);
    }
    public OnLayerButtonClickListener buttonClickListener;
    public void setOnLayerButtonClickListener(OnLayerButtonClickListener listener)
    {
        this.buttonClickListener = listener;
    }
}
