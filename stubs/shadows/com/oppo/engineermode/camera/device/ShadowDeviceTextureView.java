package com.oppo.engineermode.camera.device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the phone's hardware-accelerated window: once a TextureView is attached and laid
 * out it gets its SurfaceTexture, and its listener hears onSurfaceTextureAvailable with the view's
 * size, as on a phone. (Robolectric draws no hardware layers, so it never happens there.)
 */
@Implements(TextureView.class)
public class ShadowDeviceTextureView extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onAttachedToWindow() {
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        view.post(this::makeAvailable);
    }

    private void makeAvailable() {
        if (view.isAvailable() || !view.isAttachedToWindow()) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
        view.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }
}
