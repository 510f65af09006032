/*
 * Called with an image id each time a thumbnail load finishes.
 */
package valrarix.gallerywp_free;

public interface CacheUpdateListener
{
	public void onCacheUpdated(int imageId);
}
