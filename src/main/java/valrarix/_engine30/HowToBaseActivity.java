package valrarix._engine30;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Explains how to set the app's live wallpaper and opens its preview. The subclass sets appPackage
 * (the paid package; the free one adds "_free"), isFree and appNameId before calling onCreate. The
 * layout "howto" (text "howto_text", button "howto_button") and the strings "howto_body",
 * "howto_toast1" and "howto_toast2" are looked up by name in the app.
 */
public class HowToBaseActivity extends Activity implements View.OnClickListener
{
	protected String appPackage;
	protected boolean isFree;
	protected int appNameId;

	/**
	 * Opens the live-wallpaper preview of pkg + serviceSuffix, or the live-wallpaper list where no
	 * preview screen exists, and shows message as a toast.
	 */
	public static void startWallpaperPreview(Context context, String pkg, String serviceSuffix, String message)
	{
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		// The component is pkg + serviceSuffix, so serviceSuffix must start with ".".
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, pkg + serviceSuffix));
		// Needed when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			context.startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			// The toast below is shown on both paths.
			context.startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	private int getId(String name, String type)
	{
		return getResources().getIdentifier(name, type, getPackageName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// howto_body is a format string; the app name fills its argument.
		setContentView(getId("howto", "layout"));
		((TextView) findViewById(getId("howto_text", "id"))).setText(getString(getId("howto_body", "string"), getString(appNameId)));
		findViewById(getId("howto_button", "id")).setOnClickListener(this);
	}

	public void onClick(View v)
	{
		// The free edition lives in appPackage + "_free".
		String pkg = isFree ? appPackage + "_free" : appPackage;
		// toast1, the app name and toast2, joined by single spaces.
		String message = getString(getId("howto_toast1", "string")) + " " + getString(appNameId) + " " + getString(getId("howto_toast2", "string"));
		startWallpaperPreview(this, pkg, ".WallpaperService", message);
	}
}
