/*
 * Handles the cancel button of the account picker by undoing the attempt to use a Picasa account.
 * It unchecks the preference, clears the saved account name and closes the progress dialog,
 * reaching all three through the picker's auth task and its settings screen.
 */
package valrarix.gallerywp_free;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;

class AccountCancelListener implements DialogInterface.OnClickListener
{
	final PicasaAccountPicker picker;
	AccountCancelListener(PicasaAccountPicker picker)
	{
		this.picker = picker;
	}
	
	public void onClick(DialogInterface dialog, int id)
	{
		CheckBoxPreference usePreference = (CheckBoxPreference)picker.authTask.settings.imagesCategory.findPreference("pref_useuserpicasaaccount");
		if (usePreference != null)
		{
			usePreference.setChecked(false);
		}
		
		SharedPreferences prefs = picker.authTask.settings.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_userpicasaaccount", "");
		edit.commit();
		
		// Setting the field to null after dismissing lets other code treat null as "no progress
		// dialog open".
		if (picker.authTask.settings.progressDialog != null)
		{
			picker.authTask.settings.progressDialog.dismiss();
			picker.authTask.settings.progressDialog = null;
		}
	}
}
