/*
 * Checks where the launcher and the how-to screen send the user. runService fakes the
 * running-service list with one WallpaperService entry in a given process, and LauncherActivity
 * uses it to choose between the live-wallpaper preview and the settings screen. assertPreview
 * checks that the preview intent names WallpaperService and that a toast says which button to tap.
 * The last case leaves the preview unresolvable, so the how-to button falls back to the
 * live-wallpaper chooser.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Launcher and how-to. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Only the process name differs between cases; the component is always the wallpaper service.
	 */
	private void runService(String process) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.process = process;
		info.service = new ComponentName(app, WallpaperService.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setServices(Arrays.asList(info));
	}

	private void assertPreview(Intent intent) {
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		ComponentName service = intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
		assertEquals(new ComponentName(app, WallpaperService.class), service);
		assertEquals("Tap \"Set wallpaper\" to use Gallery Free as your wallpaper.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void launcherOpensPreviewWhenOnlyTheFeedProcessRuns() {
		// A service entry in the feed's process rather than the main one leads to the preview, and
		// the launcher finishes itself.
		runService(app.getPackageName() + ":datafeed");
		LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		assertPreview(shadowOf(app).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void launcherOpensSettingsWhenTheWallpaperProcessRuns() {
		// A wallpaper service in the main process leads to the settings screen instead, with no
		// toast.
		runService(app.getPackageName());
		Robolectric.buildActivity(LauncherActivity.class).setup();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WallpaperSettings.class.getName(), intent.getComponent().getClassName());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void howToNamesTheAppAndItsButtonOpensThePreview() {
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		String text = ((TextView) activity.findViewById(R.id.howto_text)).getText().toString();
		assertTrue(text, text.contains("Gallery Free"));
		activity.findViewById(R.id.howto_button).performClick();
		assertPreview(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void previewFallsBackToTheChooserWhereThereIsNoPreviewScreen() {
		// With activity checking on, a start succeeds only if its intent resolves. Only the
		// chooser is registered, so the preview intent has no target.
		shadowOf(app).checkActivities(true);
		ResolveInfo chooser = new ResolveInfo();
		chooser.activityInfo = new ActivityInfo();
		chooser.activityInfo.packageName = "android";
		chooser.activityInfo.name = "Chooser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER), chooser);
		HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
		activity.findViewById(R.id.howto_button).performClick();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Gallery Free"));
	}
}
