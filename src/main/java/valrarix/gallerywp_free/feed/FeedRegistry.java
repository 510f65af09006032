/*
 * Registers feed ids 1, 2 and 3 with their source classes, each paired with GalleryImageParser to
 * process their data.
 */
package valrarix.gallerywp_free.feed;

public class FeedRegistry {
	public static void register() {
		valrarix._datafeed.FeedRegistry.register(1, RedditSource.class, GalleryImageParser.class);
		valrarix._datafeed.FeedRegistry.register(2, FlickrFeed.class, GalleryImageParser.class);
		valrarix._datafeed.FeedRegistry.register(3, PicasaSource.class, GalleryImageParser.class);
	}
}
