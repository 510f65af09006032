/*
 * Runnable that clicks the given UpsellButton when it runs.
 */
package valrarix.gallerywp_free;

final class PerformClickRunnable implements Runnable {
	final UpsellButton button;
	PerformClickRunnable(UpsellButton button)
	{
		this.button = button;
	}
	
	public void run() {
		button.performClick();
	}
}
