package valrarix.gallerywp_free.feed;

import valrarix._engine30.Utility;
import valrarix._engine30.UrlResolver;

/**
 * Turns a photo URL into its full-size form for the user album feed.
 */
class UserFeedFullSizeResolver extends UrlResolver {

	final PicasaSource owner;
	UserFeedFullSizeResolver(PicasaSource source) {
		super();
		this.owner = source;
	}

    // Inserts an "/s0" path segment before the file name unless it is already there
    @Override
    protected String resolveFullSizeUrl(String baseUrl) {
    	if (Utility.isEmpty(baseUrl)) {
    		return null;
    	}

    	// Example: ".../abc/photo.jpg" becomes ".../abc/s0/photo.jpg"; a URL already holding "/s0"
    	// before the file name is returned as is, so repeated calls are stable.
    	int i = baseUrl.lastIndexOf("/");
    	if ((i > -1) &&
    		(!baseUrl.substring(0, i).endsWith("/s0"))) {
    		return baseUrl.substring(0, i) + "/s0" + baseUrl.substring(i);
    	}
    	return baseUrl;
	}
}
