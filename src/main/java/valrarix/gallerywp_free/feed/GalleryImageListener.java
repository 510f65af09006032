package valrarix.gallerywp_free.feed;

import valrarix._datafeed.DataFeedListener;

import java.util.ArrayList;

/**
 * Receives parsed gallery images from GalleryImageParser in addition to the base listener
 * callbacks.
 */
public interface GalleryImageListener extends DataFeedListener {
	void onImagesParsed(ArrayList<GalleryImage> images);
}
