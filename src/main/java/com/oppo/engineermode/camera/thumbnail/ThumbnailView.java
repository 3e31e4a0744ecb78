/*
 * Draws a bitmap as a square as wide as the view, cut from the bitmap's vertical center, and fills
 * the view with gray while no bitmap is set.
 */
package com.oppo.engineermode.camera.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ThumbnailView extends View {

    private Bitmap bitmap = null;

    private int width = 0;
    private Rect sourceRect = new Rect();
    private Rect destRect = new Rect();

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            canvas.drawColor(Color.GRAY);
        } else {
            canvas.drawBitmap(bitmap, sourceRect, destRect, null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The destination is a square of the laid-out width, so with a bitmap set, a view taller
        // than it is wide leaves its lower part undrawn.
        width = right - left;
        destRect.left = 0;
        destRect.top = 0;
        destRect.right = destRect.bottom = width;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if (this.bitmap != null && !(this.bitmap.isRecycled())) {
            sourceRect.left = 0;
            // Centers a width-by-width square vertically. Example: a 1080x1920 bitmap gives top
            // 420 and bottom 1500, while a wider-than-tall bitmap clamps top to 0. A null or
            // recycled bitmap leaves the previous rectangle unchanged.
            sourceRect.top = Math.max((this.bitmap.getHeight() - this.bitmap.getWidth()) / 2, 0);
            sourceRect.right = this.bitmap.getWidth();
            sourceRect.bottom = sourceRect.top + this.bitmap.getWidth();
        }

        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }
}
