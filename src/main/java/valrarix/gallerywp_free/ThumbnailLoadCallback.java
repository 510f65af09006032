/*
 * Receives a loaded thumbnail, already turned to its EXIF orientation, with its image id.
 */
package valrarix.gallerywp_free;

import android.graphics.Bitmap;

interface ThumbnailLoadCallback {
    public void onThumbnailLoaded(int imageId, Bitmap result);
}
