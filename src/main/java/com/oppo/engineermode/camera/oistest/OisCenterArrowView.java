/*
 * Overlay view that draws a white crosshair at a point given as fractions of its own width and
 * height. setArrowOffset stores the fractions and shows the crosshair, hideArrow hides it, and
 * onSizeChanged turns the stored fractions into pixel positions once the size is known, so offsets
 * set before layout still land in the right place.
 */
package com.oppo.engineermode.camera.oistest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OisCenterArrowView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arrowRect = new RectF();
    private float viewWidth = 0.0f;
    private float viewHeight = 0.0f;
    private float offsetX = -0.0f;
    private float offsetY = 0.0f;
    private float arrowX = -1;
    private float arrowY = -1;
    private boolean arrowVisible = false;

    public OisCenterArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OisCenterArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4.0f);
    }

    /**
     * Converts fractions to pixels and builds a 32-pixel box around the point. In a 1080x1440
     * view, offsets 0.75 and 0.5 give center (810, 720) and a box from 794 to 826 horizontally.
     */
    private void updateArrowRect() {
        arrowX = viewWidth * offsetX;
        arrowY = viewHeight * offsetY;
        arrowRect.set(arrowX - 16.0f, arrowY - 16.0f,
                arrowX + 16.0f, arrowY + 16.0f);
    }

    public void hideArrow() {
        arrowVisible = false;
        invalidate();
    }

    public void setArrowOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        arrowVisible = true;

        // Before the first layout the size is zero, so the pixel box is left for onSizeChanged to
        // compute from the stored offsets.
        if ((viewWidth > 0.0f) && (viewHeight > 0.0f)) {
            updateArrowRect();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (arrowVisible) {
            int layerId = canvas.save();
            // Clipping to the view bounds keeps a crosshair near an edge from drawing outside the
            // view; save and restoreToCount undo the clip.
            canvas.clipRect(0, 0, viewWidth, viewHeight);
            canvas.drawLine(arrowRect.left, arrowY, arrowRect.right, arrowY, paint);
            canvas.drawLine(arrowX, arrowRect.top, arrowX, arrowRect.bottom, paint);
            canvas.restoreToCount(layerId);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateArrowRect();
    }
}
