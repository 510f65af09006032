/*
 * Redraws the image adapter after its selection cache has been cleared; clearSelections posts it
 * to the UI thread.
 */
package valrarix.gallerywp_free;

class SelectionClearNotifyRunnable implements Runnable
{
    final ImageCursorAdapter adapter;

    SelectionClearNotifyRunnable( ImageCursorAdapter adapter )
    {
        this.adapter = adapter;
    }

    @Override
    public void run()
    {
        adapter.notifyDataSetChanged();
    }
}
