/*
 * Handles the "deselect all" button. It shows the progress dialog, asks the worker to mark every
 * image in the selected bucket as unselected, and empties the adapter's cached selections so rows
 * reload their state.
 */
package valrarix.gallerywp_free;

import android.view.View;

class DeselectAllClickListener implements View.OnClickListener
{
    final ImageListActivity activity;

    DeselectAllClickListener( ImageListActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( View v )
    {
        activity.showProgressDialog();
        activity.listTask.setBucketSelected( false, activity.selectedBucketId );
        activity.imageAdapter.clearSelections();
    }
}
