package valrarix.gallerywp_free.feed;

import valrarix._engine30.Utility;
import valrarix._engine30.UrlResolver;

/**
 * Turns a photo URL into its full-size form for the public search feed; the rule matches the user
 * feed resolver.
 */
class PublicFeedFullSizeResolver extends UrlResolver {

	final PicasaSource owner;
	PublicFeedFullSizeResolver(PicasaSource source) {
		super();
		this.owner = source;
	}

    // Inserts an "/s0" path segment before the file name unless it is already there
    @Override
    protected String resolveFullSizeUrl(String baseUrl) {
    	if (Utility.isEmpty(baseUrl)) {
    		return null;
    	}

    	// Example: ".../x/pic.jpg" becomes ".../x/s0/pic.jpg"; with no "/" at all the URL is
    	// returned unchanged.
    	int i = baseUrl.lastIndexOf("/");
    	if ((i > -1) &&
    		(!baseUrl.substring(0, i).endsWith("/s0"))) {
    		return baseUrl.substring(0, i) + "/s0" + baseUrl.substring(i);
    	}
    	return baseUrl;
	}
}
