/*
 * Contract for a source that is given a target size and then asked for a Thumbnail.
 */
package com.oppo.engineermode.camera.thumbnail;

import android.util.Size;

public interface ThumbnailProvider {

    void setSize(Size size);

    Thumbnail getThumbnail();
}
