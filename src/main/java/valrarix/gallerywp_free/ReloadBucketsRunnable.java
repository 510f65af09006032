/*
 * Switches the activity to mode 0 without the flag set; it is meant to be posted to the UI thread.
 */
package valrarix.gallerywp_free;

class ReloadBucketsRunnable implements Runnable
{
    final ImageListActivity activity;

    ReloadBucketsRunnable( ImageListActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.switchMode( 0, false );
    }
}
