/*
 * Stores each finished thumbnail from a background ThumbnailTask in the cache while holding the
 * cache's lock, then notifies the cache's update listener after releasing it.
 */
package valrarix.gallerywp_free;

import android.graphics.Bitmap;

class CacheLoadCallback implements ThumbnailLoadCallback {
	final ThumbnailCache cache;
	CacheLoadCallback(ThumbnailCache cache)
	{
		this.cache = cache;
	}
	
	public void onThumbnailLoaded(int imageId, Bitmap result) {
	    CacheUpdateListener updateListener = null;
		synchronized (cache) {
		    updateListener = cache.updateListener;
		    CacheEntry entry = cache.entries.get(imageId);
			if (entry != null) {
                entry.bitmap = result;
                entry.loader = null;
			} else if (cache.entries.size() < 120) {
                entry = new CacheEntry(cache);
                entry.bitmap = result;
                entry.loader = null;
                cache.entries.append(imageId, entry);
                cache.keyOrder.add(imageId);
			}
		}

		// The listener is read under the lock but called outside it, so listener code never runs
		// while the cache is locked.
		if (updateListener != null) {
			updateListener.onCacheUpdated(imageId);
		}
	}
}
