/*
 * A paged help dialog that takes its pages from the help_body string array and steps through them
 * with wrap-around. Each page change sets the message, puts the page number in the title and
 * scrolls back to the top. The current index is saved to and restored from the instance state.
 */
package valrarix.gallerywp_free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import valrarix._engine30.ResourceHelper;

public class HelpDialog extends AlertDialog {
	
	/**
	 * Starts at -1, so the constructor's showNextPage lands on index 0.
	 */
	private int pageIndex = -1;
	private String[] pages;
	private boolean scrollReady = false;
	
	final void showNextPage() {
		// Wraps forward: with three pages, index 2 becomes (2 + 1) % 3 = 0. An empty array makes
		// the modulo throw ArithmeticException.
		pageIndex = (pageIndex + 1) % pages.length;
		setMessage(pages[pageIndex]);
		
		scrollToTop();
		updateTitle();
	}
	
	final void showPreviousPage() {
		pageIndex = pageIndex - 1;
		// Wraps backward: with three pages, index 0 becomes -1 + 3 = 2.
		if (pageIndex < 0) {
			pageIndex = pageIndex + pages.length;
		}
		setMessage(pages[pageIndex]);
		
		scrollToTop();
		updateTitle();
	}
	
	private void updateTitle() {
		String appName = ResourceHelper.getString("app_name_paid");
		// The arguments are the app name, the one-based page number and the page count; pageIndex
		// 0 of 3 reads as page 1 of 3.
		setTitle(String.format(ResourceHelper.getString("help_title_format"), appName, pageIndex + 1, pages.length));
	}
	
	private void scrollToTop() {
		if (scrollReady) {	//	Only once the dialog has been started.
			TextView messageView = (TextView) this.findViewById(android.R.id.message);
			if (messageView != null) {
				// The message sits inside the dialog's ScrollView, a level or more up.
				ViewParent parent = messageView.getParent();
				while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
				ScrollView container = (ScrollView) parent;
				if (container != null) {
					// Posting delays the scroll until the new message has been laid out.
					container.post(new ScrollToTopRunnable(this, container));
				}
			}
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		int index = savedInstanceState.getInt("messagesindex", -1);
		// A missing or out-of-range index leaves the current page shown.
		if (index > -1 && index < pages.length) {
			pageIndex = index;
			setMessage(pages[pageIndex]);
			updateTitle();
		}
	}
	
	@Override
	public Bundle onSaveInstanceState() {
		Bundle bundle = super.onSaveInstanceState();
		bundle.putInt("messagesindex", pageIndex);
		return bundle;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// The buttons exist only once the dialog is created, so listeners are attached here.
		// Setting the Button's own listener replaces the dialog's default handling, which would
		// dismiss it after a press.
		Button nextButton = getButton(AlertDialog.BUTTON_NEUTRAL);
		nextButton.setOnClickListener(new FirstActionListener(this));
		
		Button prevButton = getButton(AlertDialog.BUTTON_POSITIVE);
		prevButton.setOnClickListener(new SecondActionListener(this));
		
		scrollReady = true;
	}
	
	protected HelpDialog(Context context) {
		super(context);
		
		pages = ResourceHelper.getStringArray("help_body");
		showNextPage();
		
		// These buttons get only labels here; onStart gives them click behavior.
		this.setButton(AlertDialog.BUTTON_POSITIVE, ResourceHelper.getString("help_prev"), (DialogInterface.OnClickListener) null);
		this.setButton(AlertDialog.BUTTON_NEUTRAL, ResourceHelper.getString("help_next"), (DialogInterface.OnClickListener) null);
		this.setButton(AlertDialog.BUTTON_NEGATIVE, ResourceHelper.getString("help_close"), (DialogInterface.OnClickListener) null);
	}
}
