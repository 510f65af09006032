package valrarix.gallerywp_free.feed;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlickrFeed extends AbstractImageFeed {
	@Override
	protected ArrayList<FeedImage> parseImages(String data) {
		ArrayList<FeedImage> images = new ArrayList<FeedImage>();
		try {
			// Data comes back json-wrapped. Need to remove json wrapper 
			// before it's usable. The wrapper is nothing more than a method 
			// call, so we cut everything outside the outermost parentheses.
			int start = data.indexOf('(');
		    // The last character is taken to be the closing parenthesis, so any trailing text
		    // after it would break the JSON parse.
		    int end = data.length() - 1;
		    String mainChunk = data.substring(start + 1, end);
			JSONObject json = new JSONObject(mainChunk);
			JSONArray items = json.getJSONArray("items");
			int num = items.length();
			for (int i=0; i<num; i++) {
				json = items.getJSONObject(i);
				String mediaString = json.getJSONObject("media").getString("m");
				// Only JPEG media entries are kept; anything else in the feed is skipped.
				if (mediaString.endsWith(".jpg")) {
				    FeedImage image = new FeedImage(this);
					// The "_m" suffix is swapped for "_b" to request a larger size of the same
					// photo.
					image.imageUrl = mediaString.replace("_m.jpg", "_b.jpg");
					image.sourceUser = json.getString("author");
					image.followUrl = json.getString("link");
					images.add(image);
				}
			}

		} catch (Exception err) {
			Log.v("Gallery", "List parsing failure");
			err.printStackTrace();
		}

		return images;
	}
	
	@Override
	public int getFeedId() {
		// Must match the id this class is registered under in FeedRegistry, and is stored in the
		// cache file to tell feeds apart.
		return 2;
	}
	
	@Override
	protected String buildUrl() {
		String search = getSearchTerm();
		if (search == null) {
			search = "flowers";
		}
		String encodedSearch;
		try {
			encodedSearch = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// A null URL here makes fetchImages fail, and fetchData then returns null.
			return null;
		}
		
		String url = "http://api.flickr.com/services/feeds/photos_public." +
					 "gne?tags=%s&format=json&tagmode=any";
		// A plain text replace of the placeholder, not String.format, so the encoded term's own
		// percent signs stay untouched.
		return url.replace("%s", encodedSearch);
	}}
