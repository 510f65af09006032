/*
 * Redraws the image adapter after mergeSelections has added worker results; it is posted to the UI
 * thread.
 */
package valrarix.gallerywp_free;

class SelectionMapNotifyRunnable implements Runnable
{
    final ImageCursorAdapter adapter;

    SelectionMapNotifyRunnable( ImageCursorAdapter adapter )
    {
        this.adapter = adapter;
    }

    @Override
    public void run()
    {
        adapter.notifyDataSetChanged();
    }
}
