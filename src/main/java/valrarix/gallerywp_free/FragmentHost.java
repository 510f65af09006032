/*
 * Callbacks an activity implements to receive ContentFragment's thumbnail, selection-result and
 * load start and finish notices.
 */
package valrarix.gallerywp_free;

import java.util.Map;

public interface FragmentHost {
	void onThumbnailLoaded(int imageId);
	void onResultsLoaded(android.util.LongSparseArray<? extends Map<String, Boolean>> result);
	void onActive();
	void onInactive();
}
