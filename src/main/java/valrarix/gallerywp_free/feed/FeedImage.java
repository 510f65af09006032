package valrarix.gallerywp_free.feed;

import java.util.Date;

// This structure is used specifically when the image is being parsed
// during the process of feed aggregation. The structure has a few 
// fields that are only used during aggregation so it is not suitable
// for use in parsing actual gallery images for display to the system.
public class FeedImage extends GalleryImage {
	final AbstractImageFeed feed;
	
	public int downloadAttempts = 0;
	public boolean downloadComplete = false;
	public Date dateAdded = null;
	public Date dateRemoved = null;
	
	protected FeedImage(AbstractImageFeed feed) {
		super();
		this.feed = feed;
	}
}
