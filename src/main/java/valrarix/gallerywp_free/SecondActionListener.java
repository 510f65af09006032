/*
 * Click handler that moves the HelpDialog back to its previous page.
 */
package valrarix.gallerywp_free;

import android.view.View;

class SecondActionListener implements View.OnClickListener
{
	final HelpDialog dialog;
	
	SecondActionListener(HelpDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void onClick(View v)
	{
		dialog.showPreviousPage();
	}
}
