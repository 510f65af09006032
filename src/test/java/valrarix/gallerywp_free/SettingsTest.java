/*
 * Tests the settings activity: which image preferences it shows for each source, the help dialog
 * and the seconds slider for image time. choose calls the image source preference's change
 * listener directly and requires it to return true, so the preference tree changes as if the user
 * had picked that source. clickOpens clicks a button and returns the data URI of the activity it
 * started. The help tests rely on pref_first_time, which is left unset there, and the slider test
 * turns it off first so the help dialog does not cover the slider. Each test builds a new
 * WallpaperSettings.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	final Application app = RuntimeEnvironment.getApplication();

	private void choose(WallpaperSettings settings, String source) {
		Preference list = settings.findPreference("pref_imagesource");
		// A listener that returns false would reject the value and leave the tree as it was, so
		// the true result is asserted.
		assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, source));
	}

	private String clickOpens(WallpaperSettings settings, int button) {
		settings.findViewById(button).performClick();
		// Fails with a NullPointerException if the click started no activity.
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void settingsFollowTheImageSource() {
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		PreferenceCategory images = (PreferenceCategory) settings.findPreference("category_images");
		// The default source offers the image chooser, which opens ImageListActivity.
		assertEquals(ImageListActivity.class.getName(), images.findPreference("pref_images").getIntent().getComponent().getClassName());

		// For reddit the chooser is removed, the search takes its default text, and update
		// frequency, storage limit and image options are disabled with a free-edition summary on
		// the limit.
		choose(settings, "reddit");
		assertNull(images.findPreference("pref_images"));
		assertEquals("botanicalporn", ((EditTextPreference) images.findPreference("pref_searchreddit")).getText());
		assertFalse(images.findPreference("pref_updatefrequency").isEnabled());
		assertFalse(images.findPreference("pref_storagelimit").isEnabled());
		assertEquals("Fixed at 20 images in the free edition", images.findPreference("pref_storagelimit").getSummary());
		assertFalse(images.findPreference("pref_enableimageoptions").isEnabled());
		assertNull(images.findPreference("pref_useuserpicasaaccount"));

		// Switching to picasa swaps the reddit search for the picasa one and adds the account
		// checkbox back.
		choose(settings, "picasa");
		assertNull(images.findPreference("pref_searchreddit"));
		assertEquals("flowers", ((EditTextPreference) images.findPreference("pref_searchpicasa")).getText());
		assertNotNull(images.findPreference("pref_useuserpicasaaccount"));

		assertEquals("http://market.android.com/details?id=valrarix.gallerywp", clickOpens(settings, R.id.freeversion_upsellbutton));
		assertTrue(clickOpens(settings, R.id.freeversion_otherproductsbutton).startsWith("http://market.android.com/developer?pub="));
	}

	@Test
	public void helpOpensOnlyOnTheFirstStart() {
		Robolectric.buildActivity(WallpaperSettings.class).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The second activity in the same test shows no new dialog, so the first start has already
		// been recorded in the preferences.
		Robolectric.buildActivity(WallpaperSettings.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void helpPagesWrapAndKeepTheirPageOverARestore() {
		ActivityController<WallpaperSettings> controller = Robolectric.buildActivity(WallpaperSettings.class).setup();
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		String[] pages = app.getResources().getStringArray(R.array.help_body);
		ShadowAlertDialog shadow = shadowOf(help);
		assertEquals("Gallery help: page 1 of " + pages.length, shadow.getTitle().toString());

		// The positive button is Previous and the neutral one Next, and both wrap: Previous on
		// page 1 goes to the last page, Next on the last goes to page 1, and a second Next reaches
		// page 2, which is pages[1].
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();	// Previous from the first page
		assertEquals("Gallery help: page " + pages.length + " of " + pages.length, shadow.getTitle().toString());
		assertEquals(pages[pages.length - 1], shadow.getMessage().toString());
		help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();	// Next from the last page
		help.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertEquals(pages[1], shadow.getMessage().toString());

		// recreate replaces the dialog with a new instance that has to reopen on page 2 rather
		// than page 1.
		controller.recreate();
		AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(help, restored);
		assertTrue(restored.isShowing());
		assertEquals("Gallery help: page 2 of " + pages.length, shadowOf(restored).getTitle().toString());
		assertEquals(pages[1], shadowOf(restored).getMessage().toString());
	}

	private static SeekBar findSeekBar(View view) {
		if (view instanceof SeekBar) return (SeekBar) view;
		// Searches the tree depth first; the instanceof test in the loop condition makes a leaf
		// that is not a SeekBar return null at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void imageTimeSliderStoresSecondsAsAString() {
		SharedPreferences prefs = app.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode);
		prefs.edit().putBoolean("pref_first_time", false).commit();
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// Building the activity stores the default of "4" seconds.
		assertEquals("4", prefs.getString("pref_imagetime", null));

		PreferenceScreen screen = settings.getPreferenceScreen();
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			// The item click goes through the screen's root adapter position for pref_imagetime,
			// which is the path a tap on the row takes, and that opens the slider dialog.
			if (screen.getRootAdapter().getItem(i) == settings.findPreference("pref_imagetime")) screen.onItemClick(null, null, i, 0);
		}
		AlertDialog slider = (AlertDialog) ShadowDialog.getLatestDialog();
		SeekBar bar = findSeekBar(slider.getWindow().getDecorView());
		// Progress is the number of seconds minus 2, so 4 s gives 2 and progress 8 gives 10 s.
		assertEquals(2, bar.getProgress());	// 4 seconds on a 2..60 range
		bar.setProgress(8);
		slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The save is only visible after the main looper runs what the positive button posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10", prefs.getString("pref_imagetime", null));
	}
}
