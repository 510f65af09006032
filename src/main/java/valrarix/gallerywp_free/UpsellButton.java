/*
 * A button that can look disabled yet still respond. setAppearDisabled(true) greys it out through
 * setEnabled(false), and the touch, key and click overrides then rebuild the press and click
 * handling that a disabled View skips. Clicks and long clicks go to disabledClickListener. With
 * appearDisabled false, every override defers to Button. The click and press-reset runnables are
 * posted on touch release and removed when the view detaches.
 */
package valrarix.gallerywp_free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

public class UpsellButton extends Button {

	protected boolean appearDisabled = true;
	protected ViewCallback disabledClickListener = null;
	
	public UpsellButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public UpsellButton(Context context) {
		this(context, null);
	}
	
	public void setAppearDisabled(boolean appearDisabled) {
		this.appearDisabled = appearDisabled;
		setEnabled(!this.appearDisabled);
	}
	
	public void setOnDisabledViewClickListener(ViewCallback listener) {
		this.disabledClickListener = listener;
	}
	
	/**
	 * Coordinates are relative to the view, and tolerance widens every edge. A button 100 pixels
	 * wide with a slop of 8 accepts x from -8 up to, but not including, 108.
	 */
	private boolean isTouchInBounds(float x, float y, float tolerance) {
	    return (x >= -tolerance) && (y >= -tolerance) &&
	            (x < (getRight() - getLeft()) + tolerance) &&
	            (y < (getBottom() - getTop()) + tolerance);
	}
	
	private void cancelPendingClick() {
	    if (pendingClick != null) {
	        removeCallbacks(pendingClick);
	    }
	}

	/**
	 * Clears the press only after a release has created the reset runnable; a press from
	 * ACTION_DOWN alone stays set.
	 */
	private void cancelPress() {
	    if (isPressed() && pendingPressReset != null) {
	        setPressed(false);
	        removeCallbacks(pendingPressReset);
	    }
	}
	
	/**
	 * Always reports the click to accessibility, but returns true only when a listener receives
	 * it.
	 */
	protected boolean performDisabledClick() {
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
		boolean handled = true;
		if (disabledClickListener != null) {
			disabledClickListener.onView(this);
		} else {
			handled = false;
		}
		return handled;
	}
	
	/**
	 * Gives long-press haptic feedback only when a listener handled the long click.
	 */
	protected boolean performDisabledLongClick() {
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED);
		boolean handled = false;
		if (disabledClickListener != null) {
			disabledClickListener.onView(this);
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			handled = true;
		}
		return handled;
	}
	
	@Override
	public boolean performClick() {
		// Key releases and touches end up here, so while appearDisabled is set, even programmatic
		// clicks reach the disabled listener.
		return (appearDisabled ? performDisabledClick() : super.performClick());
	}
	
	@Override
	public boolean performLongClick() {
		return (appearDisabled ? performDisabledLongClick() : super.performLongClick());
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    cancelPress();
	    cancelPendingClick();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if (appearDisabled) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// Only the first down event presses the button; auto-repeat events are left
				// unhandled.
				if (isClickable() && event.getRepeatCount() == 0) {
					setPressed(true);
				} else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		if (appearDisabled) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (isClickable() && isPressed()) {
					setPressed(false);
					// Goes through performDisabledClick here, so the key release returns whether a
					// listener took the click.
					handled = performClick();
				}
				break;
			default:
				handled = false;
				break;
			}
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		cancelPress();
	}
	
	private PerformClickRunnable pendingClick = null;
	private ResetPressedRunnable pendingPressReset = null;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		
		if (appearDisabled) {
			// A button that is not clickable consumes nothing; a clickable one consumes every
			// action, including those the switch ignores.
			if (isClickable()) {
				final int x = (int) event.getX();
			    final int y = (int) event.getY();
			    
				switch (event.getAction()) {
			    case MotionEvent.ACTION_DOWN:
			    	setPressed(true);
			    	break;
			    case MotionEvent.ACTION_MOVE:
			    	// Moving beyond the slop outside the view drops the press, so lifting the
			    	// finger there does not click.
			    	if (!isTouchInBounds(x, y, ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
			    		if (isPressed()) {
			    			setPressed(false);
			    		}
			    	}
			    	break;
			    case MotionEvent.ACTION_UP:
			    	if (isPressed()) {
				    	boolean clickHandled;
	                    // As in View, the first tap on a view focusable in touch mode only takes
	                    // focus and does not click.
	                    if (isFocusable() && isFocusableInTouchMode() && !isFocused()) {
	                        clickHandled = requestFocus();
	                    } else {
	                    	clickHandled = false;
	                    }
	                    
	                    if (!clickHandled) {
	                    	if (pendingClick == null) {
	                    		pendingClick = new PerformClickRunnable(this);
	                    	}
		                    // Posting lets the pressed state draw before the click runs; if
		                    // posting fails, the click runs at once.
		                    if (!post(pendingClick)) {
		                    	performClick();
		                    }
	                    }
	                    
		                if (pendingPressReset == null) {
		                	pendingPressReset = new ResetPressedRunnable(this);
		                }
		                // Queued after the click, so the press clears once the click has run; if
		                // posting fails, the press is cleared directly.
		                if (!post(pendingPressReset)) {
		                	pendingPressReset.run();
		                }
	                }
	                break;
		        case MotionEvent.ACTION_CANCEL:
		        	setPressed(false);
		        	break;
			    }
			} else {
				handled = false;
			}
		} else {
			handled = super.onTouchEvent(event);
		}
		
		return handled;
	}
}
