/*
 * Acts as the launcher entry: it looks for a running service whose process name equals this app's
 * package. If none is found it opens the live wallpaper preview with a how-to message; otherwise
 * it opens the wallpaper settings. It finishes itself right away in both cases.
 */
package valrarix.gallerywp_free;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import valrarix._engine30.HowToBaseActivity;
import valrarix._engine30.EngineLog;

public class LauncherActivity extends Activity
{
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		String myPackageName = getPackageName();
		ActivityManager manager = (ActivityManager) getSystemService( ACTIVITY_SERVICE );
		// Only the first 100 running services are checked.
		List<RunningServiceInfo> list = manager.getRunningServices( 100 );
		boolean isRunning = false;

		for( RunningServiceInfo service : list )
		{
			// The match uses the process name, so only services running in the app's default
			// process are found.
			if( TextUtils.equals( myPackageName, service.process ) )
			{
				EngineLog.debug( "HowToActivity: Found running wallpaper process" );
				isRunning = true;
			}
		}

		if( !isRunning )
		{
			EngineLog.debug( "HowToActivity: Launching preview" );

			String appName = getString( R.string.app_name_free );
			String message = getString( R.string.howto_toast1 ) + " " + appName + " " + getString( R.string.howto_toast2 );
			HowToBaseActivity.startWallpaperPreview( getBaseContext(), getPackageName(), ".WallpaperService", message );
		}
		else
		{
			EngineLog.debug( "HowToActivity: Launching settings" );

			Context appContext = getApplicationContext();
			Intent settings = new Intent( this, WallpaperSettings.class );
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			settings.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			appContext.startActivity( settings );
		}

		finish();
	}
}
