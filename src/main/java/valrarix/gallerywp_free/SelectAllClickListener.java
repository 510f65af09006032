/*
 * Handles the "select all" button. It shows the progress dialog, asks the worker to select the
 * whole current bucket, and clears the cached selections so rows fetch their new state.
 */
package valrarix.gallerywp_free;

import android.view.View;

class SelectAllClickListener implements View.OnClickListener
{
    final ImageListActivity activity;

    SelectAllClickListener( ImageListActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( View v )
    {
        activity.showProgressDialog();
        activity.listTask.setBucketSelected( true, activity.selectedBucketId );
        activity.imageAdapter.clearSelections();
    }
}
