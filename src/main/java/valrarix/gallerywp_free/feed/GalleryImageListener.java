/*
 * Callback interface whose onImagesParsed receives each non-empty list GalleryImageParser builds.
 */
package valrarix.gallerywp_free.feed;

import valrarix._datafeed.FeedListener;

import java.util.ArrayList;

public interface GalleryImageListener extends FeedListener {
	void onImagesParsed(ArrayList<GalleryImage> images);
}
