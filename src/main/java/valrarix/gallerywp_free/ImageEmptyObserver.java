/*
 * Shows the no-images text while the image adapter is empty and hides it otherwise, checking again
 * on every data change the adapter reports.
 */
package valrarix.gallerywp_free;

import android.database.DataSetObserver;
import android.view.View;

class ImageEmptyObserver extends DataSetObserver
{
	final ImageListActivity activity;
	
	ImageEmptyObserver(ImageListActivity activity)
	{
		super();
		this.activity = activity;
	}
	
    public void onChanged()
    {
    	activity.findViewById(R.id.image_no_images_text)
    		.setVisibility(activity.imageAdapter.getCount() == 0? View.VISIBLE: View.GONE);
    }
}
