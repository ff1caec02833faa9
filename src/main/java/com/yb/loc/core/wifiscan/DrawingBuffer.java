/*
 * Holds an offscreen ARGB bitmap that views can share as a cache of a static layer. The caller
 * passes its size and identity to prepare; a false result means the content is stale. It then
 * binds a Canvas with bindToCanvas, which clears the bitmap and the dirty flag, redraws, and
 * copies out with drawTo. markDirty forces the next prepare to return false.
 */
package com.yb.loc.core.wifiscan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class DrawingBuffer {

    private Bitmap bitmap;

    private int cachedWidth = -1;

    private int cachedHeight = -1;

    private boolean dirty;

    private Object owner;

    public void markDirty() {
        dirty = true;
    }

    public void bindToCanvas(Canvas canvas) {
        canvas.setBitmap(bitmap);
        bitmap.eraseColor(0);
        dirty = false;
    }

    public void drawTo(Canvas canvas, Rect source, Rect target) {
        canvas.drawBitmap(bitmap, source, target, null);
    }

    public boolean prepare(int width, int height, Object owner) {
        boolean upToDate = true;

        // The bitmap only grows: a 200x100 bitmap asked for 150x120 is replaced by a 200x120 one,
        // and the cached size then records 200x120.
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            if (bitmap != null) {
                width = Math.max(width, bitmap.getWidth());
                height = Math.max(height, bitmap.getHeight());
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            upToDate = false;
        }

        // The owner is compared by reference, so each switch between views forces a redraw.
        if (this.owner != owner) {
            this.owner = owner;
            upToDate = false;
        }

        if (this.cachedWidth != width) {
            this.cachedWidth = width;
            upToDate = false;
        }

        if (this.cachedHeight != height) {
            this.cachedHeight = height;
            upToDate = false;
        }

        return !dirty && upToDate;
    }
}
