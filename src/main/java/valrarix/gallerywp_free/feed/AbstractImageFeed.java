/*
 * Keeps a local cache of feed images in app-private storage and reports it as XML on each fetch.
 * fetchData loads the saved list from the "galleryimages" file through CachedImagesHandler and
 * drops long-removed entries. It then merges in the list that a subclass's buildUrl and
 * parseImages produce, downloads and scales images not yet stored, trims the oldest files to the
 * storage limit, deletes unlisted files and saves the list back with serializeImages. The
 * fastPolling flag is shared between fetchData and getRefreshInterval: through the first two
 * fetches the interval is five seconds and each fetch stores at most one new image.
 */
package valrarix.gallerywp_free.feed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.WindowManager;

import valrarix._datafeed.DataFeed;
import valrarix.gallerywp_free.PrefsModes;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlSerializer;

public abstract class AbstractImageFeed extends DataFeed {
	/**
	 * Cleared by the third fetchData call; while true the refresh interval is 5000 ms and the
	 * download loop stops after its first stored image.
	 */
	protected boolean fastPolling = true;
	/**
	 * Counts fetchData calls; only its reaching 3 has any effect.
	 */
	protected int fetchCount = 0;
	
	// Poll quickly for the first few fetches, then at the 
	// user's chosen update frequency
	@Override
	protected long getRefreshInterval() {
		long interval;
		if (fastPolling) {
			interval = 5000;
		} else {
			// The preference holds minutes as a string: the default "20" gives 20 * 60 * 1000 =
			// 1,200,000 ms, and "30" would give 1,800,000 ms.
			SharedPreferences prefs = getContext().getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
			String frequencyString = prefs.getString("pref_updatefrequency", String.valueOf(20));
			// Fallback used when the stored value doesn't parse as a long, so a bad preference
			// still yields 20 minutes.
			interval = 20 * 60 * 1000;
			try {
				interval = Long.parseLong(frequencyString) * 60 * 1000;
			} catch (Exception err) { }
		}
		return interval;
	}
	
	protected abstract ArrayList<FeedImage> parseImages(String data);
	
	protected abstract String buildUrl();
	
	protected String getSearchTerm() {
		// Uses the "search" value of the inherited request; the same value is written into the
		// cache header and checked on load, so changing it discards the cached list.
		return request.getString("search");
	}
	
	/**
	 * Performs a blocking HTTP GET on buildUrl's address; BasicResponseHandler returns the body as
	 * a string and throws for a status of 300 or above, and the body goes to the subclass's
	 * parseImages.
	 */
	protected ArrayList<FeedImage> fetchImages() throws IOException {
		String url = buildUrl(); 
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		ResponseHandler<String> handler = new BasicResponseHandler();
		String data = client.execute(httpGet, handler);

		return parseImages(data);
	}

	/**
	 * Reads the default display's size once, so the two sides don't depend on orientation; 800x480
	 * and 480x800 both give longSide 800 and shortSide 480.
	 */
	public AbstractImageFeed() {
		// Record the long and short sides of the screen
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		if (displayWidth > displayHeight) {
			longSide = displayWidth;
			shortSide = displayHeight;
		} else {
			longSide = displayHeight;
			shortSide = displayWidth;
		}
	}
	protected int longSide;
	protected int shortSide;
	
	/**
	 * Returns the smallest power of two not below ceil(sqrt(pixels / 1,638,400)), since
	 * highestOneBit(2n - 1) rounds n up to a power of two. For a 4000x3000 photo: 12,000,000 /
	 * 1,638,400 ≈ 7.32, sqrt ≈ 2.71, ceil gives 3, highestOneBit(5) = 4, so it decodes at about
	 * 1000x750. An 800x600 photo gives 1.
	 */
	private int computeSampleSize(int photoWidth, int photoHeight) { 
		// Smallest power-of-two sample size that keeps the decoded image 
		// within MAXPIXELS
		final float MAXPIXELS = 1600 * 1024;
		int imagePixels = photoWidth * photoHeight;
        int scaleFactor = (int)Math.ceil(Math.sqrt(imagePixels / MAXPIXELS));
        return Integer.highestOneBit(scaleFactor * 2 - 1);
	}

	/**
	 * Fills images with the entries in "galleryimages" that CachedImagesHandler accepts for this
	 * feed and search; on any error it logs and the list keeps what was parsed before the failure,
	 * which is nothing when the file doesn't exist.
	 */
	private void loadCachedImages(ArrayList<FeedImage> images) {
		FileInputStream fin = null;        
    	try {
    		fin = getContext().openFileInput("galleryimages");
        	InputStreamReader isr = new InputStreamReader(fin);
        	BufferedReader reader = new BufferedReader(isr);
        	String xmlData = "";
        	String inputLine;
        	// Lines are joined without their line breaks before parsing.
        	while ((inputLine = reader.readLine()) != null) {
        		xmlData += inputLine;
        	}
        	if (xmlData != null) {
        		Xml.parse(xmlData, new CachedImagesHandler(this, images));
        	}
    	} catch (Exception err) {
    		err.printStackTrace();
    		Log.e("Gallery", "Error reading image tasks from file");
    	} finally {
    		try {
    			fin.close();
    		} catch (Exception err) { }
    	}
	}
	
	@Override
	public String fetchData() {
		// The third call turns fast polling off before its downloads, so from then on every
		// pending image is tried in one pass.
		fetchCount++;
		if (fetchCount >= 3) {
			fastPolling = false;
		}
		
		// Get the content of the file and add the new images
		ArrayList<FeedImage> cachedImages = new ArrayList<FeedImage>();
		loadCachedImages(cachedImages);
		
		// Before adding anything, prune images that have been
		// removed a long time ago
		ArrayList<FeedImage> validImages = new ArrayList<FeedImage>();
		long now = System.currentTimeMillis();
		// An entry whose dateRemoved is at least 864,000,000 ms (ten days) old is dropped; entries
		// never removed, or removed more recently, stay so their URLs still block re-adding.
		for (FeedImage image : cachedImages) {
			// Drop items removed ten or more days ago
			if (!(image.dateRemoved != null && 
					(now - image.dateRemoved.getTime()) >= 
					10 * 24 * 60 * 60 * 1000)) {
				validImages.add(image);
			}
		}
		// Pruned list now used to assemble the new list
		cachedImages = validImages;
		
    	// Grab new images and add to the list
    	ArrayList<FeedImage> newImages = null;
		try {
			newImages = fetchImages();
		} catch (Exception err) {
			err.printStackTrace();
			// A failed fetch or parse returns before anything is downloaded, trimmed or saved, so
			// the cache file is left as it was this round.
			return null;
		}
    	// A new image is appended only if no cached entry has the same imageUrl, so an image
    	// already stored, or one removed within ten days, keeps its saved state and is not
    	// downloaded again.
    	for (FeedImage newImage : newImages) { 
    		boolean add = true;
    		for (FeedImage cachedImage : cachedImages) {
    			if (cachedImage.imageUrl.contentEquals(newImage.imageUrl)) {
    				add = false;
    				break;
    			}
    		}
    		if (add) {
    			cachedImages.add(newImage);
    		}
    	}
    	
    	// Download any images that haven't been downloaded yet
    	if (cachedImages != null && cachedImages.size() > 0) {
	    	for (FeedImage image : cachedImages) {
	    		// Checked before each image so a stop request ends the loop between downloads; the
	    		// list is still trimmed and saved afterwards.
	    		if (isStopPending()) {
	    			break;
	    		}
	    		
	    		if (image.downloadComplete) {
					continue;
				}				
				if (image.fileName == null || image.fileName.contentEquals("")) {
					// A random UUID name keeps files from colliding; the name is saved with the
					// entry, so a later retry writes to the same file.
					image.fileName = UUID.randomUUID().toString() + ".jpg";
				}
				
				
				// Get original image dimensions
				try {
					URL url = new URL(image.imageUrl);
					// Counted before connecting, so failed and skipped attempts are counted too.
					image.downloadAttempts++;
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	                conn.connect();
	                InputStream instream = conn.getInputStream();
	                BitmapFactory.Options options = new BitmapFactory.Options();
	                // The first request decodes only the header to get the dimensions without
	                // allocating a bitmap; that stream is used up, so the image is requested again
	                // below.
	                options.inJustDecodeBounds = true;
	                try {
	                    BitmapFactory.decodeStream(instream, null, options);
	                } catch (Exception err) {
	                	continue;
	                } finally {
	                	instream.close();
	                	conn.disconnect();
	                }
	                image.originalWidth = options.outWidth;
	                image.originalHeight = options.outHeight;
	                
	                // Skip small images
					if (image.originalWidth <= 500 || image.originalHeight <= 375) {
						// An image at most 500 wide or 375 high stays incomplete with no file
						// written, so later fetches request its header again.
						continue;
					}

					// refetch with new options
	                conn = (HttpURLConnection) url.openConnection();
	                conn.connect();
	                instream = conn.getInputStream();
	                Bitmap galleryImage = null;
	                try {
	                	// Only power-of-two sample sizes up to 8 are used
	        	        int sampleSize = computeSampleSize(image.originalWidth, image.originalHeight);
	        	        // A photo that needs a sample size over 8 is skipped.
	        	        if (sampleSize == 1 || sampleSize == 2 || sampleSize == 4 || sampleSize == 8) {
	        	        	options = new BitmapFactory.Options();
	        	        	options.inSampleSize = sampleSize;
	        	            galleryImage = BitmapFactory.decodeStream(instream, null, options);
	
	        	        } else {
	        	        	// A size above 8 means the photo has more than 64 * 1,638,400 =
	        	        	// 104,857,600 pixels.
	        	        	continue;
	        	        }
	                } catch (Exception err) {
	                	err.printStackTrace();
	                	continue;
	                } finally {
	                	instream.close();
	                	conn.disconnect();
	                }
	                
	                FileOutputStream fos = null;
	                try {
	                	fos = getContext().openFileOutput(image.fileName, Context.MODE_PRIVATE);
	            		// Re-encoded as JPEG at quality 95; fileSize is the written byte count
	            		// read from the file channel, and it feeds the storage total below.
	            		galleryImage.compress(CompressFormat.JPEG, 95, fos);
	            		image.fileSize = fos.getChannel().size();
	            		fos.close();
	            		
	            		image.height = galleryImage.getHeight();
	                	image.width = galleryImage.getWidth();
	                	// Frees the bitmap's pixel memory once its size has been recorded; it is
	                	// not used again.
	                	galleryImage.recycle();
	                } catch (Exception err) {
	                	err.printStackTrace();
	                	continue;
	                } finally {
	                	try {
	                		fos.close();
	                	} catch (Exception err) { }
	                }
	                
	                // Only a fully stored image gets dateAdded, which the trim sort and the
	                // deletion check below rely on.
	                image.dateAdded = new Date();
	                image.downloadComplete = true;
	                image.display = true;
	                
	                if (fastPolling) {
	                	// When fast polling, move on after the first success
	                	break;
	                }
				} catch (Exception err) { }
	    	}
    	}
    	
    	// Trim according to stored limits
    	long total = 0; 
    	// Entries already trimmed have fileSize 0, so they add nothing to the total.
    	for (FeedImage image : cachedImages) {
    		total += image.fileSize;
    	}
    	
    	SharedPreferences prefs = getContext().getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);        	
        // The limit is in megabytes: the default "40" gives 41,943,040 bytes, and an unparsable
        // value keeps that default.
        String limitString = prefs.getString("pref_storagelimit", String.valueOf(40));
        long imageSpace = 40L * 1024 * 1024;
        try {
        	imageSpace = Long.parseLong(limitString) * 1024 * 1024;
        } catch (Exception err) { }

        if (total > imageSpace) {
	        // Sort by date-added ascending
    		Collections.sort(cachedImages, new DateAddedComparator());
    		
    		// Oldest files go first; entries without dateAdded sort last and are never deleted.
    		// E.g. with a 40 MB limit, a 45 MB total and oldest files of 3 MB and 2.5 MB, both are
    		// deleted, the total becomes 39.5 MB and the loop stops.
    		for (FeedImage image : cachedImages) {
    			if (total < imageSpace) {
    				break;
    			}
    			if (image.dateAdded != null && 0 < image.fileSize && !image.fileName.contentEquals("")) {
	            	// An entry is marked removed only if its file was really deleted; it stays
	            	// listed with an empty name and zero size so its URL isn't fetched again until
	            	// the ten-day prune drops it.
	            	if (getContext().deleteFile(image.fileName)) {
	            		total -= image.fileSize;
	            		image.dateRemoved = new Date();
	            		image.fileName = "";
	            		image.fileSize = 0;
	            		image.display = false;
	            	}
    			}
            }
        }
    	
    	// Remove any stray files
		String[] fileList = getContext().fileList();
		for (int i=0; i<fileList.length; i++) {
			String file = fileList[i]; 
			if (file == null || file.contentEquals("galleryimages")) {
				continue;
			}
			boolean keep = false;
			for (FeedImage image : cachedImages) {
				if (file.contentEquals(image.fileName)) {
					keep = true;
					break;
				}
			}
			if (!keep) {
				getContext().deleteFile(file);
			}
		}
		
		// Save the updated list
    	String xmlData = serializeImages(cachedImages);
    	
    	// If serialization failed, nothing is written and null is returned, leaving the previous
    	// cache file in place.
    	if (xmlData != null) {
	    	FileOutputStream fos = null;
			try {
				fos = getContext().openFileOutput("galleryimages", Context.MODE_PRIVATE);
	    		fos.write(xmlData.getBytes());
			} catch (Exception err) {
				Log.e("Gallery", "Error writing gallery image file.");
				err.printStackTrace();
			} finally {
				try {
					fos.close();
				} catch (Exception err) { }
			}
    	}
    
    	// Return the serialized data
    	return xmlData;
	}
	
	/**
	 * Writes a root GalleryImages element with the current time, feed id and search term, then one
	 * GalleryImage per entry in list order, which is oldest first after a trim; date attributes
	 * appear only when set. Any serializer error is logged and null returned.
	 */
	protected String serializeImages(ArrayList<FeedImage> images) {
		XmlSerializer serializer = Xml.newSerializer();
    	StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "GalleryImages");
			serializer.attribute("", "timestamp", String.valueOf(new Date().getTime()));
			serializer.attribute("", "feed_id", String.valueOf(getFeedId()));
			// feed_id and search are what CachedImagesHandler compares on the next load to decide
			// whether to accept the entries.
			serializer.attribute("", "search", getSearchTerm());
			
			for (FeedImage image : images) {
				serializer.startTag("", "GalleryImage");
				serializer.attribute("", "filename", image.fileName);
				serializer.attribute("", "filesize", String.valueOf(image.fileSize));
				serializer.attribute("", "width", String.valueOf(image.width));
				serializer.attribute("", "height", String.valueOf(image.height));
				serializer.attribute("", "original_width", String.valueOf(image.originalWidth));
				serializer.attribute("", "original_height", String.valueOf(image.originalHeight));
				serializer.attribute("", "image_url", image.imageUrl);
				serializer.attribute("", "source_user", image.sourceUser);
				serializer.attribute("", "follow_url", image.followUrl);
				serializer.attribute("", "removed_by_user", String.valueOf(image.removedByUser));
				serializer.attribute("", "display", String.valueOf(image.display));
				serializer.attribute("", "download_attempts", String.valueOf(image.downloadAttempts));
				serializer.attribute("", "download_complete", String.valueOf(image.downloadComplete));
				if (image.dateAdded != null) {
					serializer.attribute("", "date_added", String.valueOf(image.dateAdded.getTime()));
				}
				if (image.dateRemoved != null) {
					serializer.attribute("", "date_removed", String.valueOf(image.dateRemoved.getTime()));
				}
				serializer.endTag("", "GalleryImage");
			}
			
			serializer.endTag("", "GalleryImages");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception err) {
			Log.e("Gallery", "Error writing gallery data.");
			err.printStackTrace();
		}
		
		return null;
	}
}
