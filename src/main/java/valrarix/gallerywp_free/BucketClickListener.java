/*
 * Stores the tapped bucket's id and name on the owning adapter's activity, then calls switchMode(
 * 1, false ), so the new mode can read the bucket from those fields.
 */
package valrarix.gallerywp_free;

import android.view.View;

class BucketClickListener implements View.OnClickListener
{
    final BucketCursorAdapter owner;
    private final long bucketId;
    private final String bucketName;

    BucketClickListener( BucketCursorAdapter owner, long bucketId, String bucketName )
    {
        this.owner = owner;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
    }

    @Override
    public void onClick( View view )
    {
        // Both fields must be set before switchMode runs, because the mode change reads them from
        // the activity.
        owner.activity.selectedBucketId = bucketId;
        owner.activity.selectedBucketName = bucketName;
        owner.activity.switchMode( 1, false );
    }
}
