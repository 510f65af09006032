/*
 * Reacts to toggling the use-Picasa-account checkbox. Unchecking clears the saved account and
 * accepts the change. Checking shows a progress dialog, cancels any running auth task and starts a
 * new PicasaAuthTask. It also rejects the change, so the checkbox stays unchecked until the task
 * checks it on success.
 */
package valrarix.gallerywp_free;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.Preference;

class PicasaAccountChangeListener implements Preference.OnPreferenceChangeListener
{
	final WallpaperSettings settings;
	PicasaAccountChangeListener(WallpaperSettings settings)
	{
		this.settings = settings;
	}
	
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		boolean result = false;
		boolean enabled = (Boolean)value;
		SharedPreferences prefs = settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);

		SharedPreferences.Editor edit = prefs.edit();
		// Both paths clear the temporary account, so a new task begins from account selection.
		edit.putString("pref_tempuserpicasaaccount", "");
		if (!enabled)
		{
			edit.putString("pref_userpicasaaccount", "");
		}
		edit.commit();
		
		if (enabled)
		{
			if (settings.progressDialog != null)
			{
				settings.progressDialog.dismiss();
			}
			
			settings.progressDialog = ProgressDialog.show(settings, "", settings.getString(R.string.pref_userpicasaaccount_authenticating), true);
			if (settings.authTask != null)
			{
				// cancel(false) does not interrupt the old task; the task checks isCancelled()
				// itself and then reports stateComplete.
				settings.authTask.cancel(false);
			}

			settings.authTask = new PicasaAuthTask(settings);
			settings.authTask.execute();
			result = false;
		}
		else
		{
			result = true;
		}
		
		return result;
	}
}
