/*
 * Loads the id, file path and bucket id of every external-storage image, sorted by bucket and then
 * by id. A bucket id of 0 removes the filter, so all buckets are listed; other ids limit rows to
 * that bucket.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.CursorLoader;

class ImageCursorLoader extends CursorLoader
{
    public ImageCursorLoader( Context context, long selectedBucketId )
    {
        super( context,
               Media.EXTERNAL_CONTENT_URI,
               new String[] { Media._ID, Media.DATA, Media.BUCKET_ID },
               ( selectedBucketId == 0 ? null : Media.BUCKET_ID + " = " + selectedBucketId ),
               null,
               Media.BUCKET_ID + ", " + Media._ID );
    }
}
