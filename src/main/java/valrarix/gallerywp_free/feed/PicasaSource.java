/*
 * Supplies wallpaper images from Picasa by calling the Picasa client library directly rather than
 * building a URL and parsing text, so buildUrl and parseImages return null. fetchImages picks the
 * path: a non-empty "picasa_user" in the request bundle fetches every album of that signed-in
 * account, otherwise the public photo feed is searched. Both paths share one HTTP transport and
 * apply the optional search term as the query. Each photo entry becomes a FeedImage whose image
 * URL is rewritten to full size.
 */
package valrarix.gallerywp_free.feed;

import android.os.Bundle;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.services.picasa.PicasaClient;
import com.google.api.services.picasa.PicasaUrl;
import com.google.api.services.picasa.model.AlbumEntry;
import com.google.api.services.picasa.model.PhotoEntry;
import com.google.api.services.picasa.model.PublicPhotoEntry;
import com.google.api.services.picasa.model.UserFeed;

import valrarix._engine30.Utility;
import valrarix._engine30.EngineLog;
import valrarix._engine30.UrlResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Image source backed by the Picasa API; fetches either a signed-in account's album photos or the
 * public photo search, chosen by whether the request holds a "picasa_user".
 */
public class PicasaSource extends AbstractImageFeed {

	/**
	 * Created once per source and shared by the public and the account paths; each fetch builds
	 * its own request factory from it.
	 */
	final HttpTransport transport = AndroidHttp.newCompatibleTransport();

	@Override
	public int getFeedId() {
		// matchesFeed compares the incoming source type against this id.
		return 3;
	}

	@Override
	protected String buildUrl() {
		return null;
	}

	protected ArrayList<FeedImage> fetchPublicPhotos() {
		ArrayList<FeedImage> results = new ArrayList<FeedImage>();
		// The public feed is requested without any account credential.
		PicasaClient pws = new PicasaClient(transport.createRequestFactory());

		pws.setApplicationName("KF-GalleryLiveWallpaper");

		PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/all");

		String searchTerm = getSearchTerm();
		// Without a search term the query stays unset, so the unfiltered public feed is requested.
		if (!Utility.isEmpty(searchTerm)) {
			url.setQuery(searchTerm);
		}

		// Any request or parsing failure is only printed; images collected before it are still
		// returned, so a failure can yield an empty list.
		try {
			EngineLog.debug("Executing public Picasa request [" + url.toString() + "]");

			List<PublicPhotoEntry> entries = pws.executeGetPublicAlbumFeed(url).photos;
			if (entries != null) {
				for (PublicPhotoEntry entry: entries) {
					FeedImage image = new FeedImage(this);
					image.followUrl = entry.getSelfLink();
					image.sourceUser = entry.author.name;
					// A failed full-size rewrite does not drop the photo; it is still added with
					// an empty imageUrl. The resolver inserts "/s0" before the file name, e.g.
					// .../abc/photo.jpg becomes .../abc/s0/photo.jpg.
					try {
						image.imageUrl =
							UrlResolver.resolve(entry.mediaGroup.content.url, new PublicFeedFullSizeResolver(this)).toString();
					}
					catch (Exception e) {
						image.imageUrl = "";
					}
					EngineLog.debug("Retrieved Picasa image [" + entry.title + "], [" + image.imageUrl + "]");
					results.add(image);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	@Override
	public boolean matchesFeed(int sourceType, Bundle inputData) {
		if (sourceType == getFeedId()) {
			// Matches when both bundles exist and carry equal "picasa_user" values, or when both
			// are absent; a present bundle paired with a null one never matches.
			if (inputData != null && this.request != null
				&& Utility.stringEquals(inputData.getString("picasa_user"), this.request.getString("picasa_user"))) {
				return true;
			}
			else if (inputData == null && this.request == null) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	protected ArrayList<FeedImage> parseImages(String content) { return null; }

	protected ArrayList<FeedImage> fetchAccountPhotos(String user) {
		ArrayList<FeedImage> results = new ArrayList<FeedImage>();
		GoogleAccountCredential credential =
			GoogleAccountCredential.usingOAuth2(getContext(), Collections.singleton("https://picasaweb.google.com/data/"));
		// The credential uses this account name to obtain an OAuth2 token for the Picasa data
		// scope.
		credential.setSelectedAccountName(user);

		EngineLog.debug("Using Picasa account [" + user + "]");

		PicasaClient client = new PicasaClient(transport.createRequestFactory(credential));
		client.setApplicationName("KF-GalleryLiveWallpaper");

		// user/default lists the albums of the account the credential is signed in as.
		PicasaUrl url = PicasaUrl.relativeToRoot("feed/api/user/default");
		try {
			UserFeed feed = client.executeGetUserFeed(url);
			EngineLog.debug("Executed user feed, got [" + feed.totalResults + "] results");
			List<AlbumEntry> albums = feed.albums;
			EngineLog.debug("Feed has [" + albums.size() + "] albums");

			// Costs one extra request per album, and the search term filters photos within each
			// album.
			for (AlbumEntry album: albums) {
				PicasaUrl albumFeedUrl = new PicasaUrl(album.getFeedLink());
				String searchTerm = getSearchTerm();
				if (!Utility.isEmpty(searchTerm)) {
					albumFeedUrl.setQuery(searchTerm);
				}
				EngineLog.debug("Executing album feed [" + albumFeedUrl.toString() + "]");

				List<PhotoEntry> photos = client.executeGetAlbumFeed(albumFeedUrl).photos;

				if (photos != null) {
					for (PhotoEntry entry: photos) {
						FeedImage image = new FeedImage(this);
						image.followUrl = entry.getSelfLink();
						// Photos are credited to the feed's author, the account owner, not to a
						// per-photo author as in the public path.
						image.sourceUser = feed.author.name;
						try {
							image.imageUrl =
								UrlResolver.resolve(entry.mediaGroup.content.url, new UserFeedFullSizeResolver(this)).toString();
						}
						catch (Exception e) {
							image.imageUrl = "";
						}
						EngineLog.debug("Retrieved Picasa image [" + entry.title + "], [" + image.imageUrl + "]");
						results.add(image);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	@Override
	protected ArrayList<FeedImage> fetchImages() {
		String user = null;
		if (this.request != null) {
			user = this.request.getString("picasa_user");
		}
		// A missing or empty user name falls back to the public search.
		if (!Utility.isEmpty(user)) {
			return fetchAccountPhotos(user);
		}
		return fetchPublicPhotos();
	}
}
