/*
 * Callback that receives a View to act on.
 */
package valrarix.gallerywp_free;

import android.view.View;

public interface ViewCallback {
    public void onView(View view);
}
