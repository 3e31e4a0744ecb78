/*
 * Turns a ContentResolver and a content URI into a Thumbnail via Thumbnail.createFromUri, only
 * when getThumbnail is called.
 */
package com.oppo.engineermode.camera.thumbnail;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Size;

/**
 * Thumbnail provider based on a content URI.
 */
public class UriThumbnailRequest implements ThumbnailProvider {
    private ContentResolver resolver = null;
    private Uri uri = null;
    private Size size = null;

    public UriThumbnailRequest(ContentResolver resolver, Uri uri, Size size) {
        this.resolver = resolver;
        this.uri = uri;
        this.size = size;
    }

    @Override
    public Thumbnail getThumbnail() {
        // Without both a URI and a resolver there is nothing to load, so null is returned and
        // ThumbnailManager's handler falls back to its previous thumbnail.
        if (uri != null && resolver != null) {
            return Thumbnail.createFromUri(resolver, uri, size);
        }
        return null;
    }

    @Override
    public void setSize(Size size) {
        this.size = size;
    }
}
