/*
 * Binds image thumbnails from an image cursor and overlays each image's selection state.
 * Thumbnails come from listTask, with a looping placeholder animation while a bitmap is missing.
 * Selection states live in a per-bucket cache that the worker fills through mergeSelections;
 * clearSelections empties it. Every access to the cache locks the adapter, the same lock
 * ImageClickListener takes. An image missing from the cache is shown disabled and not clickable
 * until the worker reports its state.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore.Images.Media;
import android.util.LongSparseArray;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

class ImageCursorAdapter extends CursorAdapter
{
    final ImageListActivity activity;
    /**
     * Stays null until setListView is called; while null, bindView passes the raw cursor position
     * as the visible position.
     */
    private AdapterView<?> listView = null;
    /**
     * Maps bucket id to a map of image path to its selected flag. A path absent from its bucket's
     * map means its state is not known yet.
     */
    LongSparseArray<HashMap<String, Boolean>> selections = new LongSparseArray<>();

    public ImageCursorAdapter( ImageListActivity activity, Context context, Cursor c, int flags )
    {
        super( context, c, flags );
        this.activity = activity;
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate( R.layout.image_list_item, null );
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.loading );
        ImageView imageView = (ImageView) view.findViewById( R.id.image_list_image_view );

        // New rows start animating at once, so a row is never shown static before bindView decides
        // whether a thumbnail is ready.
        imageView.startAnimation( animation );

        return view;
    }

    /**
     * Copies every path-to-flag entry from newSelections into the cache, overwriting existing
     * entries and creating missing bucket maps. It can be called from any thread, because the
     * refresh is posted to the UI thread. An input with no entries at all causes no refresh.
     */
    public void mergeSelections( LongSparseArray<? extends Map<String, Boolean>> newSelections )
    {
        boolean notifyNeeded = false;

        synchronized ( this )
        {
            for ( int i = 0; i < newSelections.size(); ++i )
            {
                long bucketId = newSelections.keyAt( i );
                Map<String, Boolean> bucketMap = newSelections.get( bucketId );

                for ( Map.Entry<String, Boolean> entry : bucketMap.entrySet() )
                {
                    HashMap<String, Boolean> map = selections.get( bucketId );

                    if ( map == null )
                    {
                        map = new HashMap<>();
                        selections.put( bucketId, map );
                    }

                    map.put( entry.getKey(), entry.getValue() );

                    // Set only when at least one entry was copied, so an empty bucket map in the
                    // input does not trigger a redraw.
                    notifyNeeded = true;
                }
            }
        }

        if ( notifyNeeded )
            activity.runOnUiThread( new SelectionMapNotifyRunnable(this));
    }

    public void setListView( AdapterView<?> listView )
    {
        this.listView = listView;
    }

    /**
     * Empties the cache under the lock, then posts a redraw only if something was cleared. Every
     * row then binds as unknown and asks the worker again.
     */
    public void clearSelections()
    {
        boolean notifyNeeded;

        synchronized ( this )
        {
            notifyNeeded = selections.size() > 0;
            selections.clear();
        }

        if ( notifyNeeded )
            activity.runOnUiThread( new SelectionClearNotifyRunnable(this));
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor )
    {
        ImageView imageView = (ImageView) view.findViewById( R.id.image_list_image_view );

        int imageId = cursor.getInt( cursor.getColumnIndexOrThrow( Media._ID ) );
        String imagePath = cursor.getString( cursor.getColumnIndexOrThrow( Media.DATA ) );
        long bucketId = cursor.getLong( cursor.getColumnIndexOrThrow( Media.BUCKET_ID ) );

        // The thumbnail request gets a position relative to the first visible row. For example,
        // cursor position 57 with first visible row 50 gives 7.
        int actualPosition = cursor.getPosition();
        int visiblePosition;

        if ( listView != null )
            visiblePosition = actualPosition - listView.getFirstVisiblePosition();
        else
            visiblePosition = actualPosition;

        Bitmap bitmap = activity.listTask.getThumbnail( context, imageId, imagePath, visiblePosition );

        if ( bitmap != null )
        {
            imageView.setImageBitmap( bitmap );
            imageView.clearAnimation();
        }
        else
        {
            // The placeholder is shown and the animation is started only if none is running, so
            // rebinding a loading row does not restart its animation.
            imageView.setImageResource( R.drawable.thumb_loading );

            if ( imageView.getAnimation() == null )
                imageView.startAnimation( AnimationUtils.loadAnimation( context, R.anim.loading ) );
        }

        View highlightView = view.findViewById( R.id.image_list_image_highlight );
        boolean selected = false;
        boolean selectionUnknown = false;

        // Only the lookup is done under the lock; the worker request and view changes follow once
        // the lock is released.
        synchronized ( this )
        {
            HashMap<String, Boolean> bucketMap = selections.get( bucketId );

            if ( bucketMap == null
                 || !bucketMap.containsKey( imagePath ) )
                selectionUnknown = true;
            else if ( bucketMap.get( imagePath ) )
                selected = true;
        }

        if ( selectionUnknown )
            activity.listTask.updateSelection( imagePath, bucketId );

        highlightView.setVisibility( selected ? View.VISIBLE : View.INVISIBLE );

        View disabledView = view.findViewById( R.id.image_list_image_disabled );
        disabledView.setVisibility( selectionUnknown ? View.VISIBLE : View.INVISIBLE );

        // A recycled row drops the listener of the image it showed before.
        view.setOnClickListener( selectionUnknown ? null : new ImageClickListener(this, selected, bucketId, imagePath) );
    }
}
