package valrarix.gallerywp_free.feed;

public class FeedRegistry {
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static void register() {
		// The integer ids must agree with each feed's getFeedId, since cached lists are matched by
		// that id.
		valrarix._datafeed.FeedRegistry.register(1, valrarix.gallerywp_free.feed.RedditSource.class, valrarix.gallerywp_free.feed.GalleryImageParser.class);
		valrarix._datafeed.FeedRegistry.register(2, valrarix.gallerywp_free.feed.FlickrFeed.class, valrarix.gallerywp_free.feed.GalleryImageParser.class);
		valrarix._datafeed.FeedRegistry.register(3, valrarix.gallerywp_free.feed.PicasaSource.class, valrarix.gallerywp_free.feed.GalleryImageParser.class);
	}
}
