package valrarix.gallerywp_free.feed;

import android.util.Log;
import android.util.Xml;

import valrarix._datafeed.DataFeedListener;
import valrarix._datafeed.DataFeedParser;

import java.util.ArrayList;

public class GalleryImageParser extends DataFeedParser {
	@Override
	public void parse(String data, ArrayList<DataFeedListener> listeners) {
		Log.v("Gallery", "GalleryImageParser.parse()");
		try {
		    ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
		    if (data != null) {
		    	Xml.parse(data, new GalleryImageHandler(this, images));
		    }
		    // Listeners are not called at all when no image was parsed, including when data is
		    // null.
		    if (images.size() > 0) {
			    // Only listeners implementing GalleryImageListener are notified; others are
			    // ignored here.
			    for (DataFeedListener listener : listeners) {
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
