/*
 * Runnable that clears the pressed state of the given UpsellButton when it runs.
 */
package valrarix.gallerywp_free;

final class ResetPressedRunnable implements Runnable {
	final UpsellButton button;
	ResetPressedRunnable(UpsellButton button)
	{
		this.button = button;
	}
	
	public void run() {
		button.setPressed(false);
	}
}
