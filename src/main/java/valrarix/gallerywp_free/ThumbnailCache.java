/*
 * Bounded least-recently-used cache of thumbnail bitmaps keyed by image id, which loads missing
 * thumbnails on a priority executor. loadThumbnail returns the bitmap if it is ready, or null, and
 * queues a ThumbnailTask on a miss. CacheLoadCallback later stores the result and notifies the
 * update listener. entries and keyOrder are shared with that callback and are changed only while
 * holding this object's lock.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import valrarix.gallerywp_free.priority.PriorityExecutor;
import valrarix.gallerywp_free.priority.PriorityFutureTask;

public class ThumbnailCache
{
    CacheUpdateListener updateListener = null;
    final SparseArray<CacheEntry> entries = new SparseArray<CacheEntry>();
    /**
     * Holds each cached id once, ordered from least to most recently requested; the front is
     * evicted first.
     */
    final ArrayList<Integer> keyOrder = new ArrayList<Integer>();
    private final ExecutorService executor;
    
    public ThumbnailCache()
    {
        executor = PriorityExecutor.createDefault();
    }

	public ThumbnailCache(CacheUpdateListener updateListener)
	{
	    this();
	    setUpdateListener(updateListener);
	}
	
	public Bitmap loadThumbnail(Context context, int imageId, String imagePath, int relativePriority)
	{
		Bitmap bitmap = null;
		CacheEntry entry = null;
		synchronized (this) {
			entry = entries.get(imageId);
			if (entry != null) {
			    // A hit moves the id to the end; for example, order [5, 9, 7] with a hit on 9
			    // becomes [5, 7, 9].
			    int keyIndex = keyOrder.indexOf(imageId);
			    keyOrder.remove(keyIndex);
			    keyOrder.add(imageId);
			} else if (relativePriority >= 0 && !executor.isShutdown())
			{
			    // Evict the least recently used entries to keep the cache bounded
			    while (entries.size() > 119)
			    {
			        // Removes ids from the front until at most 119 remain, so the new entry brings
			        // the count to no more than 120. A pending load for an evicted entry is
			        // cancelled without interrupting it.
			        int deleteId = keyOrder.get(0);
			        CacheEntry deleteEntry = entries.get(deleteId);
			        if (deleteEntry != null && deleteEntry.loader != null)
			        {
			            deleteEntry.loader.cancel(false);
			        }
			        
			        keyOrder.remove(0);
			        entries.delete(deleteId);
			    }
			    
			    Future<?> loader = executor.submit(new ThumbnailTask(this, context.getApplicationContext(), imageId, imagePath, relativePriority, new CacheLoadCallback(this)));
			    entry = new CacheEntry(this);
				entry.bitmap = null;
				entry.loader = loader;
				entries.append(imageId, entry);
				keyOrder.add(imageId);
			}
		}

		// Each request re-ranks a still-pending task with the latest priority and request time. A
		// null result means the thumbnail is not ready, or that no load was started.
		if (entry != null) {
			Future<?> loader = entry.loader;
			if (loader != null) {
    			if (loader instanceof PriorityFutureTask) {
    				PriorityFutureTask task = (PriorityFutureTask)loader;
    				task.updateOrder(relativePriority, SystemClock.elapsedRealtime());
    			}
			}
			
			bitmap = entry.bitmap;
		}
		
		return bitmap;
	}
	
	/**
	 * Stops the executor and interrupts running loads; after this, misses return null without
	 * queueing.
	 */
	public void shutdown()
	{
		executor.shutdownNow();
	}

	public void setUpdateListener(CacheUpdateListener updateListener)
	{
		this.updateListener = updateListener;
	}
}
