/*
 * Tells the activity's image adapter to redraw if the adapter exists; it is meant to be posted to
 * the UI thread.
 */
package valrarix.gallerywp_free;

class NotifyAdapterRunnable implements Runnable
{
    final ImageListActivity activity;

    NotifyAdapterRunnable( ImageListActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        if ( activity.imageAdapter != null )
            activity.imageAdapter.notifyDataSetChanged();
    }
}
