package valrarix.gallerywp_free;

import android.database.DataSetObserver;
import android.view.View;

/**
 * Shows the empty-bucket text only while the bucket adapter has no items but its all-images row.
 */
class BucketEmptyObserver extends DataSetObserver
{
	final ImageListActivity activity;
	
	BucketEmptyObserver(ImageListActivity activity)
	{
		super();
		this.activity = activity;
	}
	
    public void onChanged()
    {
    	activity.findViewById(R.id.bucket_no_images_text)
    		.setVisibility(activity.bucketAdapter.getCount() <= 1? View.VISIBLE: View.GONE);
    }
}
