/*
 * SAX handler that fills a list with GalleryImage records parsed from a gallery images XML
 * document. startDocument empties the list, and startElement builds one image from the attributes
 * of each GalleryImage element. The other callbacks do nothing, so every value comes from
 * attributes and never from text content. An image whose numeric attributes are missing or
 * malformed is logged and dropped, and parsing carries on.
 */
package valrarix.gallerywp_free;

import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import valrarix.gallerywp_free.feed.GalleryImage;

class GalleryImageXmlHandler extends DefaultHandler {
	private ArrayList<GalleryImage> images;
	private GalleryImage currentImage;
	final WallpaperService service;

	public GalleryImageXmlHandler(WallpaperService service, ArrayList<GalleryImage> images)
	{
		super();
		this.service = service;
		this.images = images;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
	}

	@Override
	public void endDocument()
	{
	}

	@Override
	public void endElement(String uri, String localName, String name)
	{
	}

	@Override
	public void startDocument()
	{
		// Clearing the list makes each parse replace the earlier contents instead of adding to
		// them.
		if (images != null)
		{
			images.clear();
		}
		else
		{
			images = new ArrayList<GalleryImage>();
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, atts);
		if (localName.equals("GalleryImages"))
		{
		}
		else if (localName.equals("GalleryImage"))
		{
			// parseLong and parseInt throw on null or non-numeric text, for example width="abc".
			// The image is added only after every field has parsed, so such an image never reaches
			// the list.
			try
			{
				currentImage = new GalleryImage();
				currentImage.fileName = atts.getValue("filename");
				currentImage.fileSize = Long.parseLong(atts.getValue("filesize"));
				currentImage.width = Integer.parseInt(atts.getValue("width"));
				currentImage.height = Integer.parseInt(atts.getValue("height"));
				currentImage.originalWidth = Integer.parseInt(atts.getValue("original_width"));
				currentImage.originalHeight = Integer.parseInt(atts.getValue("original_height"));
				currentImage.imageUrl = atts.getValue("image_url");
				currentImage.followUrl = atts.getValue("follow_url");

				// When an optional attribute is absent, the field keeps the GalleryImage default.
				if (atts.getValue("source_user") != null)
				{
					currentImage.sourceUser = atts.getValue("source_user");
				}

				if (atts.getValue("removed_by_user") != null)
				{
					currentImage.removedByUser = Boolean.parseBoolean(atts.getValue("removed_by_user"));
				}

				// parseBoolean returns false for a missing attribute and for any text other than
				// "true" (case ignored).
				currentImage.display = Boolean.parseBoolean(atts.getValue("display"));

				images.add(currentImage);
			}
			catch (Exception ex)
			{
				Log.e("Gallery", "Error parsing image");
				ex.printStackTrace();
			}
		}
	}
}
