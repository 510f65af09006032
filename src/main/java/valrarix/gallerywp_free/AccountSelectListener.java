/*
 * Handles a tap on one entry of the account picker. The chosen name is written to the temporary
 * account key, then a new PicasaAuthTask is registered on the settings screen and run.
 */
package valrarix.gallerywp_free;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

class AccountSelectListener implements DialogInterface.OnClickListener
{
	private final CharSequence[] accountNames;
	final PicasaAccountPicker picker;
	AccountSelectListener(PicasaAccountPicker picker, CharSequence[] accountNames)
	{
		this.picker = picker;
		this.accountNames = accountNames;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		Log.d("Gallery", "Clicked [" + accountNames[which] + "]");
		SharedPreferences prefs = picker.authTask.settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		SharedPreferences.Editor edit = prefs.edit();
		// which indexes the same names array the picker dialog was built from, so each position
		// maps to the name shown.
		edit.putString("pref_tempuserpicasaaccount", accountNames[which].toString());
		edit.commit();

		// commit() has already written the name, so the new task's authenticate() reads it instead
		// of an empty value.
		PicasaAuthTask task = new PicasaAuthTask(picker.authTask.settings);
		picker.authTask.settings.authTask = task;
		task.execute();
	}
}
