/*
 * Builds and shows the dialog for choosing among several Google accounts. A choice goes to
 * AccountSelectListener and cancel goes to AccountCancelListener. The dialog is stored on the
 * settings screen, which also receives its dismiss event.
 */
package valrarix.gallerywp_free;

import android.accounts.Account;
import android.app.AlertDialog;

class PicasaAccountPicker implements Runnable
{
	private final Account[] accounts;
	final PicasaAuthTask authTask;
	
	PicasaAccountPicker(PicasaAuthTask authTask, Account[] accounts)
	{
		this.authTask = authTask;
		this.accounts = accounts;
	}

	/**
	 * Must run on the UI thread; PicasaAuthTask posts it with runOnUiThread.
	 */
	public void run()
	{
		CharSequence[] accountNames = new CharSequence[accounts.length];
		for (int i = 0; i < accountNames.length; i++)
		{
			accountNames[i] = accounts[i].name;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(authTask.settings);
		builder.setTitle(R.string.pref_userpicasaaccount_select_title);
		builder.setItems(accountNames, new AccountSelectListener(this, accountNames));
		builder.setNegativeButton(android.R.string.cancel, new AccountCancelListener(this));
		authTask.settings.accountPickerDialog = builder.create();
		authTask.settings.accountPickerDialog.setOnDismissListener(authTask.settings);
		authTask.settings.accountPickerDialog.show();
	}
}
