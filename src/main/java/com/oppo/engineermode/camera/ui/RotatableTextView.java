package com.oppo.engineermode.camera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for tips over the preview; its layout may turn it with android:rotation.
 */
public class RotatableTextView extends TextView {

    public RotatableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
