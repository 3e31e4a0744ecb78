/*
 * Draws a yellow focus marker: a stroked rectangle with four 15-pixel ticks pointing inward from
 * the middle of each edge. Nothing is drawn until setFocusRect supplies a rectangle. That method
 * shrinks the rectangle and calls invalidate, and from then on onDraw paints the marker on every
 * pass.
 */
package com.oppo.engineermode.camera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class FocusView extends View {

    private Canvas canvas;
    private Paint paint;
    private Rect focusRect;
    private boolean hasFocus = false;

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);

        hasFocus = false;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(5.0f);

        // This default is never drawn, because hasFocus stays false until setFocusRect replaces
        // it.
        focusRect = new Rect(2, 2, 97, 97);
    }

    public void setFocusRect(Rect rect) {
        // The caller's Rect is kept by reference and edited in place, so the caller's object ends
        // up with the inset edges too.
        focusRect = rect;

        // Inset each edge by half the stroke width
        focusRect.left = (int) (focusRect.left + 5.0 / 2);
        // 5.0 / 2 is 2.5 and the int cast truncates, so top 10 becomes 12 (from 12.5) and bottom
        // 100 becomes 97 (from 97.5).
        focusRect.top = (int) (focusRect.top + 5.0 / 2);
        focusRect.right = (int) (focusRect.right - 5.0 / 2);
        focusRect.bottom = (int) (focusRect.bottom - 5.0 / 2);

        hasFocus = true;

        // Force Redraw
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.canvas = canvas;

        // Only the rectangle set last is drawn, and the marker stays visible until a later
        // rectangle replaces it.
        if (hasFocus) {
            // Draw two short lines horizontally
            this.canvas.drawLine(focusRect.left, focusRect.centerY(),
                    focusRect.left + 15, focusRect.centerY(),
                    paint);
            // The right and bottom ticks subtract 15, so all four ticks point into the rectangle.
            this.canvas.drawLine(focusRect.right, focusRect.centerY(),
                    focusRect.right - 15, focusRect.centerY(),
                    paint);

            // Draw two short lines vertically
            this.canvas.drawLine(focusRect.centerX(), focusRect.top,
                    focusRect.centerX(), focusRect.top + 15,
                    paint);
            this.canvas.drawLine(focusRect.centerX(), focusRect.bottom,
                    focusRect.centerX(), focusRect.bottom - 15,
                    paint);

            // Draw a rect
            this.canvas.drawRect(focusRect, paint);
        }
    }

}
