package valrarix.gallerywp_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Image popup. */
@RunWith(RobolectricTestRunner.class)
public class PopupDialogActivityTest {
	final Application app = RuntimeEnvironment.getApplication();

	private PopupDialogActivity choose(String filename, int option) {
		Intent intent = new Intent(app, PopupDialogActivity.class).putExtra("imageSource", "reddit")
				.putExtra("imageFollowUrl", "www.reddit.com/r/botanicalporn/comments/1");
		if (filename != null) intent.putExtra("imageFilename", filename);
		PopupDialogActivity activity = Robolectric.buildActivity(PopupDialogActivity.class, intent).setup().get();
		// A negative option only opens the popup, so the test can inspect it before clicking.
		if (option >= 0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		return activity;
	}

	@Test
	public void popupListsItsOptionsAndViewOpensTheImagePage() {
		PopupDialogActivity activity = choose("reddit_1.jpg", -1);
		ShadowAlertDialog popup = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] { "View on Reddit", "Hide this image", "Cancel" }, popup.getItems());
		popup.clickOnItem(0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.reddit.com/r/botanicalporn/comments/1", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hideAddsTheFileToTheBlacklistOnce() {
		SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		prefs.edit().putString("image_blacklist", "reddit_0.jpg").commit();
		choose("reddit_1.jpg", 1);
		// Hiding the same file again must not repeat it; starting from "reddit_0.jpg", two hides
		// give "reddit_0.jpg,reddit_1.jpg".
		assertTrue(choose("reddit_1.jpg", 1).isFinishing());
		assertEquals("reddit_0.jpg,reddit_1.jpg", prefs.getString("image_blacklist", null));
		// Hiding starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutAFilenameThePopupClosesAtOnce() {
		assertTrue(choose(null, -1).isFinishing());
		// No dialog is shown at all, so the latest dialog is null.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
