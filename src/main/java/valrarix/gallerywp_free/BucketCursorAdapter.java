/*
 * Lists one row per image bucket from a cursor, plus a trailing "all images" row that the cursor
 * does not contain. getCount adds one for that row. getView, getDropDownView, getItem and
 * getItemId each check for the last position and serve it themselves, calling newView and bindView
 * with a null cursor; every other position is passed to CursorAdapter. bindView gives each row a
 * BucketClickListener that carries the row's bucket id and name to the activity.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

class BucketCursorAdapter extends CursorAdapter
{
    final ImageListActivity activity;
    /**
     * Kept because getView and getDropDownView get no Context, yet the extra row must inflate and
     * bind its view itself.
     */
    private final Context context;

    public BucketCursorAdapter( ImageListActivity activity, Context context, Cursor c, int flags )
    {
        super( context, c, flags );
        this.activity = activity;
        this.context = context;
    }

    @Override
    public View newView( Context context, Cursor cursor, ViewGroup parent )
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        return inflater.inflate( R.layout.bucket_list_item, null );
    }

    @Override
    public void bindView( View view, Context context, Cursor cursor )
    {
        TextView textView = (TextView) view.findViewById( R.id.bucket_list_text );

        String bucketName;
        long bucketId;

        // A null cursor is the signal, sent only by getView and getDropDownView, that the
        // synthetic last row is being bound.
        if ( cursor != null )
        {
            textView.setText( cursor.getString( cursor.getColumnIndexOrThrow( Media.BUCKET_DISPLAY_NAME ) ) );
            bucketId = cursor.getLong( cursor.getColumnIndexOrThrow( Media.BUCKET_ID ) );
            bucketName = cursor.getString( cursor.getColumnIndexOrThrow( Media.BUCKET_DISPLAY_NAME ) );
        }
        else
        {
            // Extra trailing row standing for all images
            textView.setText( R.string.all_images );
            // Id 0 makes ImageCursorLoader drop its bucket filter, so choosing this row lists
            // images from every bucket.
            bucketId = 0;
            bucketName = activity.getString( R.string.all_images );
        }

        view.setOnClickListener( new BucketClickListener(this, bucketId, bucketName) );
    }

    @Override
    public int getCount()
    {
        // With 3 buckets this returns 4, and position 3 is the "all images" row. With no cursor,
        // CursorAdapter counts 0, so the list holds only that row at position 0.
        return super.getCount() + 1;
    }

    @Override
    public View getDropDownView( int position, View convertView, ViewGroup parent )
    {
        View view;

        // The last position has no cursor row behind it, so it must not reach super, which would
        // try to move the cursor past its end.
        if ( position == getCount() - 1 )
        {
            if ( convertView == null )
                view = newView( context, null, parent );
            else
                view = convertView;

            bindView( view, context, null );
        }
        else
            view = super.getDropDownView( position, convertView, parent );

        return view;
    }

    @Override
    public Object getItem( int position )
    {
        // The extra row has no cursor row, so it reports a null item and, below, id 0, which
        // matches the id bindView gives it.
        return position == getCount() - 1 ? null : super.getItem( position );
    }

    @Override
    public long getItemId( int position )
    {
        return position == getCount() - 1 ? 0 : super.getItemId( position );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        View view;

        if ( position == getCount() - 1 )
        {
            if ( convertView == null )
                view = newView( context, null, parent );
            else
                view = convertView;

            bindView( view, context, null );
        }
        else
            view = super.getView( position, convertView, parent );

        return view;
    }
}
