/*
 * One cache slot: bitmap stays null while loader runs, and loader is null once the bitmap is set.
 */
package valrarix.gallerywp_free;

import android.graphics.Bitmap;

import java.util.concurrent.Future;

class CacheEntry {
	final ThumbnailCache cache;
	CacheEntry(ThumbnailCache cache)
	{
		this.cache = cache;
	}
	
	public Bitmap bitmap;
	public Future<?> loader;
}
