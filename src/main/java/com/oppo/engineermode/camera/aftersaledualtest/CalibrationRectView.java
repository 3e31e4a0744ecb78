/*
 * Draws a calibration overlay: a yellow stroked rectangle with a crosshair at its centre, a tip
 * string centred above the rectangle, and an optional result string centred below it. setRect
 * places the rectangle, onSizeChanged builds the tip layout at the view's width, and setResultInfo
 * builds or clears the result layout. onDraw shifts the canvas vertically for each text block and
 * restores it afterwards.
 */
package com.oppo.engineermode.camera.aftersaledualtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.oppo.engineermode.camera.R;

public class CalibrationRectView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF(0, 0, 0, 0);
    /**
     * The 50 by 50 box around the rectangle's centre; its middle lines form the crosshair.
     */
    private final RectF crosshairRect = new RectF(0, 0, 0, 0);
    private float centerX = 0;
    private float centerY = 0;
    private String resultInfo = null;
    private String tipText = null;
    private StaticLayout tipLayout = null;
    private float tipYTranslation = 0;
    private StaticLayout resultLayout = null;
    private float resultYTranslation = 0;

    public CalibrationRectView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CalibrationRectView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        this(context, attributeSet, defStyleAttr, 0);
    }

    public CalibrationRectView(Context context, AttributeSet attributeSet, int defStyleAttr,
                               int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        linePaint.setColor(Color.YELLOW);
        linePaint.setStrokeWidth(3);
        linePaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.YELLOW);
        textPaint.setTextSize(40);
        tipText = getContext().getString(R.string.camera_aftersale_calibration_tip);
    }

    public void setRect(final float left, final float top, final float right, final float bottom,
                        final boolean needInvalidate) {
        rect.set(left, top, right, bottom);
        centerX = rect.centerX();
        centerY = rect.centerY();
        // Uses a half-size of 25. For example, centre (500, 300) gives a box from (475, 275) to
        // (525, 325).
        crosshairRect.set(centerX - 25, centerY - 25, centerX + 25, centerY + 25);
        // The result text starts at the rectangle's bottom edge.
        resultYTranslation = bottom;
        // There is no tip layout before the first onSizeChanged; in that case onSizeChanged places
        // the tip from rect.top instead.
        if (null != tipLayout) {
            tipYTranslation = top - tipLayout.getHeight();
        }
        if (needInvalidate) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(rect, linePaint);
        canvas.drawLine(centerX, crosshairRect.top, centerX, crosshairRect.bottom, linePaint);
        canvas.drawLine(crosshairRect.left, centerY, crosshairRect.right, centerY, linePaint);
        if (null != tipLayout) {
            canvas.save();
            // Only y is shifted. The layout spans the full view width with centred lines, so the
            // text lands horizontally centred. Restoring afterwards keeps the shift off later
            // drawing.
            canvas.translate(0, tipYTranslation);
            tipLayout.draw(canvas);
            canvas.restore();
        }
        if (null != resultLayout) {
            canvas.save();
            canvas.translate(0, resultYTranslation);
            resultLayout.draw(canvas);
            canvas.restore();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        tipLayout = StaticLayout.Builder.obtain(tipText, 0, tipText.length(),
                textPaint, w).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        // Puts the tip's bottom on the rectangle's top: top 400 with a tip height of 90 draws the
        // tip from y 310.
        tipYTranslation = rect.top - tipLayout.getHeight();
        if (!TextUtils.isEmpty(resultInfo)) {
            resultLayout = StaticLayout.Builder.obtain(resultInfo, 0, resultInfo.length(),
                    textPaint, w).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        }
    }

    public void setResultInfo(final String info) {
        resultInfo = info;
        // A null or empty string clears the result text; any other string is laid out at the
        // current width.
        resultLayout = TextUtils.isEmpty(resultInfo) ? null : StaticLayout.Builder.obtain(
                resultInfo, 0, resultInfo.length(), textPaint, getWidth())
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        invalidate();
    }
}
