/*
 * Shows a centered, long toast telling the user that select-all is unavailable. It is attached as
 * a ViewCallback rather than as a click listener.
 */
package valrarix.gallerywp_free;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

class FreeSelectAllDisabledClickListener implements ViewCallback
{
    final ImageListActivity activity;

    FreeSelectAllDisabledClickListener( ImageListActivity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onView( View v )
    {
        Toast toast = Toast.makeText( activity, activity.getString( R.string.free_select_all_disabled ), Toast.LENGTH_LONG );
        // Centring on both axes; the x offset is halved from the toast's default and the y offset
        // is zeroed.
        toast.setGravity( Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, toast.getXOffset() / 2, 0 );
        toast.show();
    }
}
