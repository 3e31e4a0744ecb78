/*
 * Contract for storage work: save returns a Uri, later passed to onResult.
 */
package com.oppo.engineermode.camera.storage;

import android.net.Uri;

public interface StorageRequest {


    Uri save();


    void onResult(Uri uri);
}
