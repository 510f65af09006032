/*
 * Click handler that moves the HelpDialog on to its next page.
 */
package valrarix.gallerywp_free;

import android.view.View;

class FirstActionListener implements View.OnClickListener
{
	final HelpDialog dialog;
	
	FirstActionListener(HelpDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public void onClick(View v)
	{
		dialog.showNextPage();
	}
}
