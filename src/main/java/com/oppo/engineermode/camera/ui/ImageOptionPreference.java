/*
 * A preference row whose widget shows a pass image for option 1, a fail image for option 2 and
 * nothing for any other value. The option is restored from storage only when the preference has a
 * key and persists. It changes through setOption, which stores the value and calls notifyChanged
 * so that onBindView redraws the image.
 */
package com.oppo.engineermode.camera.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.oppo.engineermode.camera.R;

public class ImageOptionPreference extends Preference {

    private ImageView imageView = null;

    private int option = 0;

    public ImageOptionPreference(Context context) {
        this(context, null);
    }

    public ImageOptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.preference_widget_image);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        imageView = (ImageView) view.findViewById(R.id.pref_current_img);
        // The view is looked up again on every bind, because rows can be rebound to new views.
        if (option == 1) {
            imageView.setImageResource(R.drawable.test_pass);
            imageView.setVisibility(View.VISIBLE);
        } else if (option == 2) {
            imageView.setImageResource(R.drawable.test_fail);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Any other value, including the starting 0, clears the image and hides it.
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both restoreValue and defaultValue are ignored. When nothing is stored, the persisted
        // read falls back to 0, and without a key or persistence the option keeps its current
        // value.
        if (shouldPersist() && hasKey()) {
            this.option = getPersistedInt(0);
        }
    }

    public void setOption(int option) {
        // Setting the same value does nothing: nothing is persisted and nothing is rebound.
        if (this.option != option) {
            this.option = option;
            if (shouldPersist() && hasKey()) {
                persistInt(option);
            }
            notifyChanged();
        }
    }
}
