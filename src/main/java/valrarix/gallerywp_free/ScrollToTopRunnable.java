/*
 * Runnable that moves the given ScrollView to its top edge with fullScroll(FOCUS_UP) when it runs.
 */
package valrarix.gallerywp_free;

import android.widget.ScrollView;

class ScrollToTopRunnable implements Runnable
{
	private final ScrollView scrollView;
	final HelpDialog dialog;
	
	ScrollToTopRunnable(HelpDialog dialog, ScrollView scrollView)
	{
		this.dialog = dialog;
		this.scrollView = scrollView;
	}
	
	public void run()
	{
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	}
}
