/*
 * A retained fragment with no UI that owns a ThumbnailCache and an ImageSelectionManager and
 * passes their callbacks on to whichever FragmentHost activity is attached. Activities call
 * getThumbnail and the selection setters. The cache and the manager report back through
 * onCacheUpdated, onSelectionChanged, onLoadStarted and onLoadFinished, and each of these is
 * forwarded to the host. Because the instance is retained, the two workers survive activity
 * recreation, while host is replaced on each attach and cleared on detach. Before onCreate both
 * workers are null, so the public calls return null or false, or do nothing.
 */
package valrarix.gallerywp_free;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.Map;

public class ContentFragment extends Fragment implements CacheUpdateListener, SelectionListener {
	
	private ThumbnailCache bitmapLoader = null;
	private ImageSelectionManager tracker = null;
	
	/**
	 * Written under the fragment's lock on attach and detach. Each callback copies it to a local
	 * first, so a detach between the null check and the call cannot cause a NullPointerException.
	 */
	private FragmentHost host = null;
	
	/**
	 * Returns null before onCreate has created the cache. Otherwise it returns whatever the cache
	 * gives for this id, path and priority.
	 */
	public Bitmap getThumbnail(Context context, int imageId, String imagePath, int relativePriority) {
		Bitmap loaded = null;
		if (bitmapLoader != null) {
			loaded = bitmapLoader.loadThumbnail(context, imageId, imagePath, relativePriority);
		}
		return loaded;
	}
	
	@Override
	public void onCacheUpdated(int imageId) {
		FragmentHost currentHost = host;
		if (currentHost != null) {
			currentHost.onThumbnailLoaded(imageId);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		synchronized(this) {
			// An activity that does not implement FragmentHost receives no callbacks.
			if (activity instanceof FragmentHost) {
				host = (FragmentHost) activity;
			} else {
				host = null;
			}
		}
	}
	
	@Override
	public void onSelectionChanged(android.util.LongSparseArray<? extends Map<String, Boolean>> result) {
		FragmentHost currentHost = host;
		if (currentHost != null) {
			currentHost.onResultsLoaded(result);
		}
	}
	
	public void updateSelection(String imageFilename, long bucketId) {
		if (tracker != null) {
			tracker.updateSelection(imageFilename, bucketId);
		}
	}
	
	public void setImageSelected(String imageFilename, boolean selected, long bucketId) {
		if (tracker != null) {
			tracker.setImageSelected(imageFilename, selected, bucketId);
		}
	}
	
	public void setBucketSelected(boolean selected, long bucketId) {
		if (tracker != null) {
			tracker.setBucketSelected(selected, bucketId);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, and with it the cache and the selection manager, across
		// configuration changes; only host is replaced.
		setRetainInstance(true);
		
		bitmapLoader = new ThumbnailCache(this);
		tracker = new ImageSelectionManager(getActivity(), this);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		synchronized(this) {
			host = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Assumes onCreate ran first; otherwise both fields are still null.
		bitmapLoader.shutdown();
		tracker.stop();
	}
	
	@Override
	public void onLoadStarted() {
		FragmentHost currentHost = host;
		if (currentHost != null) {
			currentHost.onActive();
		}
	}
	
	@Override
	public void onLoadFinished() {
		FragmentHost currentHost = host;
		if (currentHost != null) {
			currentHost.onInactive();
		}
	}
	
	public boolean isInitializing() {
		// With no tracker it counts as initializing, with no selection change pending.
		return tracker != null ? tracker.isInitializing() : true;
	}
	
	public boolean hasSelectionChanged() {
		return tracker != null ? tracker.hasSelectionChanged() : false;
	}
}
