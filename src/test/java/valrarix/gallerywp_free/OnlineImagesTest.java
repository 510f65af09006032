/*
 * Runs the wallpaper end to end against a local FeedServer that serves generated images from
 * folders named after searches. The wallpaper binds to a DataFeedService created in the test,
 * whose binder is registered with the application. The engine is taken through create, surface
 * creation, a 480x800 surface and visibility. The feed writes downloaded file names into
 * pref_dynamicimages, which awaitList polls, while shown samples the renderer's current image over
 * fake time. The test then checks the blacklist and a changed search against what appears on
 * screen and on disk.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService.Engine;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import valrarix._datafeed.DataFeedService;
import valrarix.gallerywp_free.feed.FeedCacheTest;
import valrarix.host.FeedServer;
import valrarix.host.ShadowXml;

/** The wallpaper subscribes to the Reddit feed through DataFeedService and shows the downloaded images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowXml.class)
public class OnlineImagesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the main looper (fake time) while the feed works (real time) until the list holds n files. */
	static List<String> awaitList(SharedPreferences prefs, int n) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			List<String> names = Arrays.asList(prefs.getString("pref_dynamicimages", "").split(","));
			if (!names.get(0).isEmpty() && names.size() >= n) return names;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(10);
		}
		throw new AssertionError("list: " + prefs.getString("pref_dynamicimages", ""));
	}

	static Set<String> shown(WallpaperRenderer renderer, int seconds) {
		Set<String> shown = new HashSet<String>();
		// Samples about once per 33 ms frame, so a 12-second call advances the looper 364 times.
		for (int t = 0; t < seconds * 1000; t += 33) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			shown.add(renderer.getCurrentImage());
		}
		return shown;
	}

	@Test
	public void showsTheFeedsImagesAndFollowsTheSearch() throws Exception {
		FeedCacheTest.writeImages(new File(tmp.getRoot(), "flowers"), 640, 480, "f1", "f2", "f3", "f4");
		// f0, at 480x360, is the only flowers image below 640x480, and the four-image list below
		// must leave it out.
		FeedCacheTest.writeImages(new File(tmp.getRoot(), "flowers"), 480, 360, "f0");
		FeedCacheTest.writeImages(new File(tmp.getRoot(), "trees"), 600, 400, "t1", "t2");
		FeedServer server = new FeedServer(tmp.getRoot());
		server.start();
		try {
			SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
			prefs.edit().putString("pref_imagesource", "reddit").putString("pref_searchreddit", "flowers")
					.putString("pref_imagetime", "2").commit();
			Intent bind = new Intent(RuntimeEnvironment.getApplication(), DataFeedService.class);
			ServiceController<DataFeedService> feeds = Robolectric.buildService(DataFeedService.class, bind).create();
			// Registers the feed's binder, so the wallpaper's bind to DataFeedService receives it
			// within this one process.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), DataFeedService.class), feeds.get().onBind(bind));

			WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
			Engine engine = service.onCreateEngine();
			engine.onCreate(engine.getSurfaceHolder());
			engine.onSurfaceCreated(engine.getSurfaceHolder());
			engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
			engine.onVisibilityChanged(true);
			WallpaperRenderer renderer = WallpaperRenderer.getInstance();

			// While polling fast the feed downloads one image a fetch, then all; the small one never.
			assertEquals(1, awaitList(prefs, 1).size());
			List<String> files = awaitList(prefs, 4);
			assertEquals(4, files.size());
			for (String file : files) assertTrue(new File(service.getFilesDir(), file).length() > 0);
			assertTrue(new File(service.getFilesDir(), "galleryimages").exists());
			Set<String> shown = shown(renderer, 12);
			// At two seconds per image, 12 seconds must show at least three distinct images, all
			// from the downloaded list.
			assertTrue("shown: " + shown, shown.size() >= 3 && files.containsAll(shown));

			// Blacklisting the first file must take effect on screen. The first 4 seconds of
			// samples are discarded, and only the 12 seconds after them are checked.
			prefs.edit().putString("image_blacklist", files.get(0)).commit();
			shown(renderer, 4); // the image on screen fades out
			shown = shown(renderer, 12);
			assertFalse("shown: " + shown, shown.contains(files.get(0)));

			// A new search replaces the subscription; the placeholder shows until the new list comes.
			prefs.edit().putString("pref_searchreddit", "trees").commit();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Within 100 ms of the search change, the list is cleared to an empty string.
			assertEquals("", prefs.getString("pref_dynamicimages", null));
			assertTrue(shown(renderer, 1).contains("images_downloading"));
			List<String> trees = awaitList(prefs, 2);
			assertEquals(2, trees.size());
			// Once the new list arrives, a file from the old search is gone from the files
			// directory.
			assertFalse(new File(service.getFilesDir(), files.get(1)).exists());
			engine.onDestroy();
			service.onDestroy();
			feeds.destroy();
		} finally {
			// The server stops even when an assertion fails.
			server.stop();
		}
	}
}
