/*
 * Turns each GalleryImage element of the cache XML into a plain GalleryImage and appends it to the
 * given list, which is not cleared first. The root's feed_id and search, and the download status,
 * attempt and date attributes, are ignored, and display is copied but not used as a filter.
 */
package valrarix.gallerywp_free.feed;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class GalleryImageHandler extends DefaultHandler {
	final GalleryImageParser parser;
	
	private GalleryImage currentImage;
	private ArrayList<GalleryImage> images;
	
	public GalleryImageHandler(GalleryImageParser parser, ArrayList<GalleryImage> images) {
		this.parser = parser;
		this.images = images;
	}

	@Override
	public void startDocument() {}
	@Override
	public void endDocument() {}
	
	@Override
	public void startElement(String uri, String localName, String qname, Attributes atts) throws SAXException {
		super.startElement(uri, localName, qname, atts);
		if (localName.equals("GalleryImage")) {
			try {
				currentImage = new GalleryImage();
				currentImage.fileName = atts.getValue("filename");
				// A missing or non-numeric filesize, width, height or original size throws, and
				// that entry is dropped without logging while the rest still parse.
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
					currentImage.removedByUser = Boolean.parseBoolean(atts.getValue("removed_by_user"));
				currentImage.display = Boolean.parseBoolean(atts.getValue("display"));
				images.add(currentImage);
			} catch (Exception err) { }
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qname) {
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
	}
}
