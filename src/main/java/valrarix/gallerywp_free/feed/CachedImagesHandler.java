/*
 * Rebuilds the cached FeedImage list from the XML that serializeImages writes, filling the list
 * the caller passes in. The root element's feed_id and search are read first, and each later
 * GalleryImage element is kept only if both match the feed's getFeedId and getSearchTerm captured
 * at construction; otherwise the list comes back empty. Each accepted element becomes a FeedImage
 * tied to that feed.
 */
package valrarix.gallerywp_free.feed;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// Class for parsing and deserializing the saved list of gallery 
// image elements. Opposite of serialization (serializeImages)
class CachedImagesHandler extends DefaultHandler {
	/**
	 * Stays 0 when the root's feed_id is missing or not a number, so entries are then accepted
	 * only if the feed itself expects id 0.
	 */
	private int parsedFeedId = 0;
	private String parsedSearch = "";
	final AbstractImageFeed feed;
	
	final private int expectedFeedId;
	final private String expectedSearch;

	private FeedImage currentImage; 
	private ArrayList<FeedImage> images;
	
	public CachedImagesHandler(AbstractImageFeed feed, ArrayList<FeedImage> images) {
		this.feed = feed;
		expectedFeedId = feed.getFeedId();
		expectedSearch = feed.getSearchTerm();
		this.images = images;
	}

	@Override
	public void startDocument() {
		// Clearing rather than replacing the given list is what makes the results reach the
		// caller's list.
		if (images != null) {
			images.clear();
		} else {
			images = new ArrayList<FeedImage>();
		}
	}
	
	@Override
	public void endDocument() {
	}
	
	@Override
	public void startElement(String uri, String localName, String qname, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qname, atts);
		if (localName.equals("GalleryImages")) {
			try {
				parsedFeedId = Integer.parseInt(atts.getValue("feed_id"));
				parsedSearch = atts.getValue("search");
			} catch (Exception err) {
				Log.e("Gallery", "Error parsing image source information");
				err.printStackTrace();
			}
		} else if (localName.equals("GalleryImage")) {
			// Don't parse images from a different feed/search term
			if (expectedFeedId == parsedFeedId &&
					expectedSearch.contentEquals(parsedSearch)) { 
				try {
					currentImage = new FeedImage(feed);

					currentImage.fileName = atts.getValue("filename");
					// filesize, width, height, both original sizes and download_attempts are
					// required: a missing or non-numeric one throws, and only that entry is logged
					// and left out. display and download_complete read as false when absent.
					currentImage.fileSize = Long.parseLong(atts.getValue("filesize"));
					currentImage.width = Integer.parseInt(atts.getValue("width"));
					currentImage.height = Integer.parseInt(atts.getValue("height"));
					currentImage.originalWidth = Integer.parseInt(atts.getValue("original_width"));
					currentImage.originalHeight = Integer.parseInt(atts.getValue("original_height"));
					currentImage.imageUrl = atts.getValue("image_url");
					currentImage.followUrl = atts.getValue("follow_url");
					if (atts.getValue("source_user") != null)
						currentImage.sourceUser = atts.getValue("source_user");
					if (atts.getValue("removed_by_user") != null)
						currentImage.removedByUser  = Boolean.parseBoolean(atts.getValue("removed_by_user"));
					currentImage.display  = Boolean.parseBoolean(atts.getValue("display"));
					currentImage.downloadAttempts = Integer.parseInt(atts.getValue("download_attempts"));
					currentImage.downloadComplete = Boolean.parseBoolean(atts.getValue("download_complete"));
					// Dates are optional, matching serializeImages, which omits them when null.
					if (atts.getValue("date_added") != null)
						currentImage.dateAdded = new Date(Long.parseLong(atts.getValue("date_added")));
					if (atts.getValue("date_removed") != null)
						currentImage.dateRemoved = new Date(Long.parseLong(atts.getValue("date_removed")));
					images.add(currentImage);
				} catch (Exception err) {
					Log.e("Gallery", "Error parsing image");
					err.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qname) {
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
	}
}
