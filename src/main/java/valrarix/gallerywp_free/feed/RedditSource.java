/*
 * Builds a subreddit JSON listing URL from the search term and turns the listing into FeedImages.
 * Only link posts whose URL ends in .jpg, or single imgur pages rewritten to direct image links,
 * are kept; every other post is dropped.
 */
package valrarix.gallerywp_free.feed;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedditSource
	extends AbstractImageFeed {

	/**
	 * Returns def when the key is missing or cannot be read as a string, so callers get "" or null
	 * instead of an exception.
	 */
	private String getStringOrDefault(JSONObject obj, String node, String def) {
		try {
			def = obj.getString(node);
		}
		catch (Exception e) {

		}
		return def;
	}

	@Override
	public boolean matchesFeed(int sourceType, Bundle inputData) {
		return super.matchesFeed(sourceType, inputData);
	}

	@Override
	public int getFeedId() { return 1; }

	@Override
    protected ArrayList<FeedImage> parseImages(String content) {
    	ArrayList<FeedImage> results = new ArrayList<FeedImage>();

    	try {
			JSONObject obj = new JSONObject(content);

			// Only a top-level Listing is parsed; any other kind yields an empty list.
			String kind = getStringOrDefault(obj, "kind", "");
			if (kind.contentEquals("Listing")) {
				obj = obj.getJSONObject("data");
				JSONArray children = obj.getJSONArray("children");
				int len = children.length();
				for (int i = 0;i < len;i++) {
					JSONObject child = children.getJSONObject(i);
					FeedImage image = new FeedImage(this);

					boolean add = false;
					kind = getStringOrDefault(child, "kind", "");
					// Only t3 children (link posts) are read; for the rest add stays false and
					// nothing is added.
					if (kind.contentEquals("t3")) {
						JSONObject data = child.getJSONObject("data");
						String link = getStringOrDefault(data, "url", "");
						String permalink = getStringOrDefault(data, "permalink", null);
						// permalink is a site-relative path, so the host is prefixed; without it
						// followUrl stays unset.
						if (permalink != null) {
							image.followUrl = "http://www.reddit.com" + permalink;
						}
						image.sourceUser = getStringOrDefault(data, "author", "");
						if (link.endsWith(".jpg")) {
							image.imageUrl = link;
							add = true;
						}
						else if (link.contains("imgur")) {
							if (link.matches(".*imgur\\.com.*") &&
								(!link.matches(".*imgur\\.com/a/.*")) &&
								(!link.matches(".*\\.png.*"))) {
								link = link.replace("imgur.com", "i.imgur.com");
								image.imageUrl = link + ".jpg";
								add = true;
							}
						}
						else if (link.contains("flickr")) {
						}
					}
					if (add) {
						results.add(image);
					}
				}
			}
    	}
    	catch (Exception e) {
    		// A parse error ends the loop; images added before it are still returned.
    		e.printStackTrace();
    	}
        
        return results;
    }

    @Override
    protected String buildUrl() {
        String searchTerm = getSearchTerm();
        // Only a null term gets the default subreddit; an empty string is encoded as is.
        if (searchTerm == null) {
            searchTerm = "botanicalporn";
        }
        
        String url = null;
        try {
            // The term is URL-encoded into the path, e.g. "earth porn" gives
            // .../r/earth+porn.json?limit=50; if encoding throws, null is returned.
            url = "http://www.reddit.com/r/%s.json?limit=50".replace("%s", URLEncoder.encode(searchTerm, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return url;
    }
}
