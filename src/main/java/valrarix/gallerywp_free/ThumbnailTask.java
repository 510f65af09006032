/*
 * Background job that loads the micro thumbnail of one MediaStore image and turns it to match the
 * EXIF orientation of the image file at path. It then passes the result to the callback. As a
 * Prioritized task it exposes its priority and creation time for the executor's ordering. Nothing
 * is reported when the media store returns no thumbnail.
 */
package valrarix.gallerywp_free;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.provider.MediaStore;

import valrarix.gallerywp_free.priority.Prioritized;

class ThumbnailTask implements Prioritized {
    final ThumbnailCache cache;
    private final Context context;
    private final int imageId;
    private final String path;
    /**
     * elapsedRealtime at construction, returned as the sequence so that tasks of equal priority
     * can be ordered by age.
     */
    private final long createdTime;
    private final int priority;
    private final ThumbnailLoadCallback callback;

    public ThumbnailTask(ThumbnailCache cache, Context context, int imageId, String path, int priority, ThumbnailLoadCallback callback)
    {
        this.cache = cache;
        this.context = context;
        this.imageId = imageId;
        this.path = path;
        this.priority = priority;
        this.createdTime = SystemClock.elapsedRealtime();
        this.callback = callback;
    }
    
    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public long getSequence() {
        return createdTime;
    }
    
    @Override
    public void run() {
        ContentResolver resolver = context.getContentResolver();
        // MICRO_KIND asks for the smallest thumbnail size MediaStore keeps.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
        if (bitmap != null) {
            Matrix rotationMatrix = new Matrix();
            boolean applyMatrix = false;
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // An unreadable file or a missing orientation tag leaves ORIENTATION_NORMAL, so the
            // thumbnail is used as it is.
            try {
                ExifInterface exif = new ExifInterface(path);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception ex) {}

            // Only these five orientations change the bitmap; normal, transpose and transverse
            // leave applyMatrix false.
            switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                rotationMatrix.postScale(-1, 1);
                applyMatrix = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationMatrix.postRotate(90);
                applyMatrix = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationMatrix.postRotate(180);
                applyMatrix = true;
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                rotationMatrix.postScale(1, -1);
                applyMatrix = true;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationMatrix.postRotate(270);
                applyMatrix = true;
                break;
            }

            if (applyMatrix)
            {
                // Makes the transformed copy with filtering, then recycles the source. A 90 or 270
                // turn swaps the sides, so a 96x72 thumbnail becomes 72x96.
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
                bitmap.recycle();
                bitmap = rotated;
            }
            
            // The callback runs on the executor thread, not the UI thread.
            if (callback != null) {
                callback.onThumbnailLoaded(imageId, bitmap);
            }
        }
    }
}
