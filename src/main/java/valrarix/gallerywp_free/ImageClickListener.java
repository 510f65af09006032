/*
 * Toggles one image's selection when its row is tapped, starting from the state captured when the
 * row was bound. Before selecting, it counts selected entries across every bucket in the adapter's
 * cache and refuses with a toast at 20. Otherwise it writes the toggled state into the cache and
 * forwards it to the worker through listTask.
 */
package valrarix.gallerywp_free;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class ImageClickListener implements View.OnClickListener
{
    final ImageCursorAdapter owner;
    private final boolean selected;
    private final long bucketId;
    private final String imagePath;

    ImageClickListener( ImageCursorAdapter owner, boolean selected, long bucketId, String imagePath )
    {
        this.owner = owner;
        this.selected = selected;
        this.bucketId = bucketId;
        this.imagePath = imagePath;
    }

    @Override
    public void onClick( View view )
    {
        boolean update = true;
        int selectionCount = 0;

        // Deselecting is never limited; only a new selection is checked against the cap.
        if ( !selected )
        {
            // See if we're at the limit
            synchronized ( owner )
            {
                // Counts true values across every bucket's map and stops early once 20 are found.
                // For example, buckets holding 12 and 9 true entries stop the count at 20 during
                // the second bucket.
                outerloop:
                for ( int j = 0; j < owner.selections.size(); ++j )
                {
                    Map<String, Boolean> map = owner.selections.valueAt( j );

                    if ( map != null )
                    {
                        Iterator<Boolean> setIter = map.values().iterator();

                        while ( setIter.hasNext() )
                        {
                            if ( setIter.next() )
                            {
                                ++selectionCount;

                                if ( selectionCount >= 20 )
                                    break outerloop;
                            }
                        }
                    }
                }
            }

            // The check is >= 20, so 20 is the most that can be selected; the 21st tap is refused
            // and nothing is updated.
            if ( selectionCount >= 20 )
            {
                Toast toast = Toast.makeText( owner.activity, owner.activity.getString( R.string.free_max_images_exceeded, 20 ), Toast.LENGTH_LONG );
                toast.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, 0 );
                toast.show();
                update = false;
            }
        }

        if ( update )
        {
            synchronized ( owner )
            {
                // Each bucket's map is created on first use, so the first tap in a bucket
                // allocates it.
                HashMap<String, Boolean> map = owner.selections.get( bucketId );

                if ( map == null )
                {
                    map = new HashMap<>();
                    owner.selections.put( bucketId, map );
                }

                // The cache is updated at once, before the worker confirms, so the row can show
                // the new state when it is next bound.
                map.put( imagePath, !selected );
            }

            owner.activity.listTask.setImageSelected( imagePath, !selected, bucketId );
        }
    }
}
