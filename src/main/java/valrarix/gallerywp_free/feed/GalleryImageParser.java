/*
 * Parses the feed's XML data with GalleryImageHandler and passes the resulting list, one shared
 * instance, to each given listener that implements GalleryImageListener. Null data or an empty
 * result calls no listener, and any exception is printed and dropped.
 */
package valrarix.gallerywp_free.feed;

import android.util.Log;
import android.util.Xml;

import valrarix._datafeed.FeedListener;
import valrarix._datafeed.FeedProcessor;

import java.util.ArrayList;

public class GalleryImageParser extends FeedProcessor {
	@Override
	public void process(String data, ArrayList<FeedListener> listeners) {
		Log.v("Gallery", "GalleryImageParser.parse()");
		try {
		    ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
		    if (data != null) {
		    	Xml.parse(data, new GalleryImageHandler(this, images));
		    }
		    if (images.size() > 0) {
			    for (FeedListener listener : listeners) {
			    	if (listener instanceof GalleryImageListener) {
			    		GalleryImageListener imageListener = (GalleryImageListener)listener;
			    		imageListener.onImagesParsed(images);
			    	}
			    }
		    }
		} catch (Exception err) {
			err.printStackTrace();
		}
	}
}
