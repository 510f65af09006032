/*
 * A live wallpaper service that turns the WallpaperPrefs settings into a feed subscription and an
 * image list for its renderer. onCreate binds to DataFeedService, starts loading the image list
 * and creates the selection manager. It then runs the preference callback once with a null key to
 * apply the stored settings. Each later change compares source, search and Picasa user with the
 * cached copies and, on any difference, moves the subscription from the old feed to the new one.
 * Parsed lists are written back as pref_dynamicimages, and onDestroy reverses the registration,
 * subscription and binding.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Messenger;
import android.text.TextUtils;

import valrarix._datafeed.FeedListener;
import valrarix._datafeed.DataFeedService;
import valrarix._datafeed.ImageCache;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BaseWallpaperService;
import valrarix.gallerywp_free.feed.FeedRegistry;
import valrarix.gallerywp_free.feed.GalleryImage;
import valrarix.gallerywp_free.feed.GalleryImageListener;

import java.util.ArrayList;
import java.util.List;

public final class WallpaperService extends BaseWallpaperService
	implements SharedPreferences.OnSharedPreferenceChangeListener, FeedListener, GalleryImageListener, PathsListener {
	
	/**
	 * Static, so every instance of the service shares one client.
	 */
	protected final static ImageCache feedClient = new ImageCache();
	
	protected String imageSource = "device";
	protected String search = "";
	protected boolean imageOptionsEnabled = false;
	protected String picasaUser = "";
	
	protected final ServiceConnection feedConnection = new WallpaperServiceConnection(this);
	
	/**
	 * While this is null, sendFeedRequest sends nothing, so requests made before it is set are
	 * dropped.
	 */
	protected Messenger feedMessenger = null;
	
	private ImageSelectionManager selectionManager;
	
	ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
	boolean imageListLoaded = false;
	
	static {
		// Runs once, when the class loads.
		FeedRegistry.register();
	}
	
	private int sourceCode(String source) {
		// reddit gives 1, flickr 2 and picasa 3; any other name gives 0.
		int code = 0;	//	Default to Device storage.
		
		if (source.contentEquals("reddit")) {
			code = 1;
		} else if (source.contentEquals("flickr")) {
			code = 2;
		} else if (source.contentEquals("picasa")) {
			code = 3;
		}
		
		return code;
	}
	
	final void updateFeeds(String oldSource, String oldSearch, String oldPicasaUser, String newSource, String newSearch, String newPicasaUser) {
		// The device source has no feed, so switching to or from it sends at most one of the two
		// requests.
		if (oldSource != null && !oldSource.contentEquals("device")) {
			//	Unsubscribe from the previous feed.
			sendFeedRequest(oldSource, oldSearch, oldPicasaUser, false);
		}
		
		if (newSource != null && !newSource.contentEquals("device")) {
			//	Subscribe to the new feed.
			sendFeedRequest(newSource, newSearch, newPicasaUser, true);
		}
	}
	
	private void sendFeedRequest(String newSource, String newSearch, String newPicasaUser, boolean subscribe) {
		if (newSource != null && newSearch != null && feedMessenger != null) {
			int code = sourceCode(newSource);
			
			Bundle params = new Bundle();
			params.putString("search", newSearch);
			// Only the Picasa feed, code 3, receives the account name.
			if (code == 3) {
				params.putString("picasa_user", newPicasaUser);
			}
			
			if (subscribe) {
				feedClient.subscribe(feedMessenger, code, params);
			} else {
				feedClient.unsubscribe(feedMessenger, code, params);
			}
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		imageOptionsEnabled = sharedPreferences.getBoolean("pref_enableimageoptions", false);
		
		String newSource = sharedPreferences.getString("pref_imagesource", "device");
		boolean sourceChanged = !newSource.contentEquals(imageSource);
		
		// Searches are stored per source, for example pref_searchreddit, with a per-source
		// default.
		String newSearch = sharedPreferences.getString("pref_search" + newSource, defaultSearch(newSource));
		boolean searchChanged = !newSearch.contentEquals(search);
		
		String newPicasaUser = sharedPreferences.getString("pref_userpicasaaccount", "");
		boolean picasaUserChanged = !newPicasaUser.contentEquals(picasaUser);
		
		// For example, moving from device to reddit with no saved search gives botanicalporn.
		// updateFeeds then skips the device unsubscribe and subscribes to reddit.
		boolean changed = (sourceChanged || searchChanged || picasaUserChanged);
		
		String lastSource = imageSource;
		String lastSearch = search;
		String lastPicasaUser = picasaUser;
		
		// The cached values are updated first, so the next callback compares against the new
		// settings.
		imageSource = newSource;
		search = newSearch;
		picasaUser = newPicasaUser;
		
		if (changed) {
			updateFeeds(lastSource, lastSearch, lastPicasaUser, imageSource, search, picasaUser);
			
			if (key != null) {
				//	Avoid applying this if the change listener is being triggered from onCreate()
				SharedPreferences preferences = this.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
				SharedPreferences.Editor edit = preferences.edit();
				// This commit fires the listener again with key pref_dynamicimages. The settings
				// now match the cached copies, so nothing repeats.
				edit.putString("pref_dynamicimages", "");
				edit.commit();
			}
		}
		
		// A null or empty key means the call came from onCreate; that call, or a change to the
		// list update time, reloads the selected images.
		if (TextUtils.isEmpty(key) || TextUtils.equals(key, "pref_image_list_update_time")) {
			selectionManager.requestReload(true);
		}
	}
	
	private String defaultSearch(String imageSource) {
		// Same defaults that WallpaperSettings gives its search preferences.
		return (imageSource.contentEquals("reddit") ? "botanicalporn" : "flowers");
	}
	
	final void showImagePopup() {
		String currentImage = ((WallpaperRenderer) renderer).getCurrentImage();
		// The popup opens only for online sources, once the list has loaded and image options are
		// on, and never for images_downloading.
		if (currentImage != null && imageOptionsEnabled && imageListLoaded &&
				(imageSource.contentEquals("reddit") || imageSource.contentEquals("flickr") || imageSource.contentEquals("picasa")) &&
				!currentImage.contentEquals("images_downloading")) {
			for (GalleryImage image : images) {
				if (image.fileName != null && image.fileName.contentEquals(currentImage)) {
					Intent intent = new Intent(getApplicationContext(), PopupDialogActivity.class);
			        // A service has no task of its own, so NEW_TASK is needed to start an activity
			        // from it.
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtra("imageFilename", currentImage);
					intent.putExtra("imageSource", imageSource);
					intent.putExtra("imageFollowUrl", image.followUrl);
					startActivity(intent);
				}
			}
		}
	}
	
	@Override
	protected BaseRenderer createRenderer() {
		return createGalleryRenderer();
	}
	
	protected WallpaperRenderer createGalleryRenderer() {
		// Stores the renderer as the shared instance, so WallpaperRenderer.getInstance returns
		// this one.
		WallpaperRenderer.setInstance(new WallpaperRenderer(this));
		return WallpaperRenderer.getInstance();
	}

	@Override
	public void onSubscribed(int feedId, Bundle request) {
	}

	@Override
	public void onSubscribeFailed(int feedId, Bundle request) {
	}

	@Override
	public void onUnsubscribed(int feedId, Bundle request) {
	}

	@Override
	public void onUnsubscribeFailed(int feedId, Bundle request) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.bindService(new Intent(this.getApplicationContext(), DataFeedService.class), feedConnection, Context.BIND_AUTO_CREATE);
		feedClient.addListener(this);
		
		SharedPreferences preferences = this.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		preferences.registerOnSharedPreferenceChangeListener(this);
		
		//	Load the list of images in the background.
		new ImageListLoadTask(this).execute();
		
		// The selection manager has to exist before the change callback below, because it calls
		// requestReload on it.
		selectionManager = new ImageSelectionManager(this, this);
		
		// The null key marks the first call: settings apply and the selection reloads, but
		// pref_dynamicimages is not cleared.
		onSharedPreferenceChanged(preferences, null);
	}
	
	@Override
    public android.service.wallpaper.WallpaperService.Engine onCreateEngine() {
		return new WallpaperEngine(this);
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		selectionManager.stop();
		getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode).unregisterOnSharedPreferenceChangeListener(this);
		
		//	Unsubscribe from the current feed, if any.
		if (feedMessenger != null && !imageSource.contentEquals("device")) {
			sendFeedRequest(imageSource, search, picasaUser, false);
		}
		
		feedClient.removeListener(this);
		
		// unbindService throws IllegalArgumentException when nothing is bound; that case is
		// ignored.
		try {
			this.unbindService(feedConnection);
		} catch (IllegalArgumentException notBound) {
		}
	}

	@Override
	public void onImagesParsed(ArrayList<GalleryImage> images) {
		this.imageListLoaded = true;
		this.images = images;
		
		//	Store the selected images as a comma separated list.
		String selectedImages = "";
		// For example, images a (shown), b (hidden) and c (shown) give a,c, and an empty list
		// stores an empty string.
		for (GalleryImage image : images) {
			if (image.display) {
				if (!selectedImages.contentEquals("")) {
					selectedImages += ",";
				}
				selectedImages += image.fileName;
			}
		}
		SharedPreferences preferences = this.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("pref_dynamicimages", selectedImages);
		edit.commit();
	}

	@Override
	public void onPathsReady(List<String> localPaths) {
		((WallpaperRenderer) renderer).setExternalImages(localPaths);
	}
}
