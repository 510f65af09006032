/*
 * Finishes the owning PopupDialogActivity when its dialog is cancelled, for example with the back
 * key.
 */
package valrarix.gallerywp_free;

import android.content.DialogInterface;

class PopupCancelListener implements DialogInterface.OnCancelListener {
	final PopupDialogActivity activity;
	PopupCancelListener(PopupDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finish();
	}	
}
