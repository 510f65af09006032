/*
 * Keeps the Messenger to the bound service used for feeds. On connect it wraps the binder and asks
 * for an update with the service's current image source, search and Picasa user. On disconnect it
 * drops the Messenger.
 */
package valrarix.gallerywp_free;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

public class WallpaperServiceConnection implements ServiceConnection
{
	final WallpaperService service;
	protected WallpaperServiceConnection(WallpaperService service)
	{
		this.service = service;
	}
	
	public void onServiceConnected(ComponentName className, IBinder serviceBinder)
	{
		// Both callbacks lock the service, so feedMessenger changes in step with other code
		// synchronized on it.
		synchronized (service)
		{
			service.feedMessenger = new Messenger(serviceBinder);
			service.updateFeeds(null, null, null, service.imageSource, service.search, service.picasaUser);
		}
	}
	
	public void onServiceDisconnected(ComponentName className)
	{
		synchronized (service)
		{
			service.feedMessenger = null;
		}
	}
}
