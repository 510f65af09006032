/*
 * Passes the dialog's which value, a button constant or an item position, to
 * PopupDialogActivity.handleOption.
 */
package valrarix.gallerywp_free;

import android.content.DialogInterface;

class PopupClickListener implements DialogInterface.OnClickListener {
	final PopupDialogActivity activity;
	PopupClickListener(PopupDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.handleOption(which);
	}	
}
