package com.vellatro.mediaeditbase.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.FileOutputStream;

public class BitmapUtil {

    /**
     * Writes the bitmap as JPEG to the given path (the name needs no extension). Returns false
     * when there is no bitmap or the file cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        // A missing path or a recycled bitmap gives false before any file is opened, so no empty
        // file is left behind.
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG has no alpha channel, so transparent pixels are not kept; compress itself
            // returns false when encoding fails.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws source through matrix into a mutable bitmap the size of the transformed bounds.
     * reuseBitmap is drawn into when it is mutable and of that size, otherwise a new bitmap is
     * made. source is recycled only when recycleSource is set.
     */
    public static Bitmap getTransformBitmap(Bitmap source, Bitmap reuseBitmap, Matrix matrix, boolean recycleSource, boolean filter) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        RectF bounds = new RectF(0, 0, source.getWidth(), source.getHeight());
        Matrix drawMatrix = new Matrix();
        if (matrix != null) {
            drawMatrix.set(matrix);
        }
        // The mapped bounds can start at negative coordinates, e.g. a 90° rotation about the
        // origin maps x 0..w to -h..0.
        drawMatrix.mapRect(bounds);
        // Shifting by the bounds' top-left moves that area to the origin, so nothing is drawn off
        // the target.
        drawMatrix.postTranslate(-bounds.left, -bounds.top);
        // Kept at least 1 because createBitmap rejects a zero size, which a matrix that scales to
        // 0 would give.
        int width = Math.max(1, Math.round(bounds.width()));
        int height = Math.max(1, Math.round(bounds.height()));

        Bitmap target;
        // The source must not be the reuse target, or eraseColor would wipe it before it is drawn.
        if (reuseBitmap != null && reuseBitmap != source && !reuseBitmap.isRecycled() && reuseBitmap.isMutable()
                && reuseBitmap.getWidth() == width && reuseBitmap.getHeight() == height) {
            target = reuseBitmap;
            target.eraseColor(0);
        } else {
            target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(filter);
        new Canvas(target).drawBitmap(source, drawMatrix, paint);
        // Recycled only after drawing, since the canvas reads source.
        if (recycleSource) {
            source.recycle();
        }
        return target;
    }
}
