/*
 * Callback interface for selection results keyed by bucket id and then by image path, and for the
 * start and end of a load.
 */
package valrarix.gallerywp_free;

import android.util.LongSparseArray;

import java.util.Map;

public interface SelectionListener {
    void onSelectionChanged(LongSparseArray<? extends Map<String, Boolean>> selections);
    void onLoadStarted();
    void onLoadFinished();
}
