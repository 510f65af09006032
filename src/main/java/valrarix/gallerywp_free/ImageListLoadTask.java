/*
 * Loads the saved image list for the wallpaper service off the UI thread. doInBackground reads the
 * galleryimages file and parses it into a private list through GalleryImageXmlHandler;
 * onPostExecute then hands that list to the service. The service takes the list only on success
 * and only if it is not yet marked loaded, so the first successful load is kept.
 */
package valrarix.gallerywp_free;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import valrarix.gallerywp_free.feed.GalleryImage;

class ImageListLoadTask extends AsyncTask<Void, Void, Integer>
{
	private final int successCode = 0;
	private final int errorCode = 1;
	private ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
	final WallpaperService service;
	ImageListLoadTask(WallpaperService service)
	{
		super();
		this.service = service;
	}
	
	protected Integer doInBackground(Void... voids)
	{
		return loadImagesFromFile(voids);
	}
	
	protected void onPostExecute(Integer result)
	{
		onLoadComplete(result);
	}
	
	protected Integer loadImagesFromFile(Void... voids)
	{
		FileInputStream stream = null;
		try
		{
			stream = service.openFileInput("galleryimages");
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader bufferedReader = new BufferedReader(reader);
			String xml = "";
			while (true)
			{
				String nextLine = bufferedReader.readLine();
				if (nextLine == null) break;
				xml += nextLine;
			}
			
			if (xml != null)
			{
				Xml.parse(xml, new GalleryImageXmlHandler(service, images));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e("Gallery", "Error reading image tasks from file");
			// Any failure to open, read or parse the file, such as the file not existing yet,
			// returns errorCode and leaves the service's list unchanged.
			return errorCode;
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception ex) {}
		}
		
		return successCode;
	}
	
	/**
	 * Runs on the UI thread, which sets the service fields in the same order as other UI-thread
	 * code.
	 */
	protected void onLoadComplete(Integer result)
	{
		if (result == successCode && !service.imageListLoaded)
		{
			service.imageListLoaded = true;
			service.images = images;
		}
	}
}
