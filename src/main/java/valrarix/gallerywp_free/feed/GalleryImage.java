package valrarix.gallerywp_free.feed;

/**
 * One entry of the saved image list: the downloaded file and where the image came from. Text fields
 * start empty, never null, as the list is written out with all of them.
 */
public class GalleryImage {
	public String fileName = "";
	/**
	 * Numbers start at 0 and flags at false, so a new entry is neither displayed nor removed.
	 */
	public long fileSize;
	public int width;
	public int height;
	public int originalWidth;
	public int originalHeight;
	public String imageUrl = "";
	public String followUrl = "";
	public String sourceUser = "";
	public boolean removedByUser = false;
	public boolean display = false;
}
