package valrarix.gallerywp_free;

import android.content.Context;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.CursorLoader;

class BucketCursorLoader extends CursorLoader
{
    public BucketCursorLoader( Context context )
    {
        // The selection smuggles in a GROUP BY so that one row per bucket is returned
        super( context,
               Media.EXTERNAL_CONTENT_URI,
               new String[] { Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME },
               "1) GROUP BY 2, (3",
               null,
               Media.BUCKET_DISPLAY_NAME + ", MIN(" + Media._ID + ") ASC" );
    }
}
