/*
 * Tests that the live wallpaper shows the picked device images one after another and stops when
 * hidden. mediaStore writes PNGs into a temporary folder and serves them through
 * MediaStoreProvider with storage marked as mounted; SlideshowRulesTest uses it too. The test
 * stores the picks and a 2 s image time, makes bindService to DataFeedService return a real
 * binder, then runs the engine through create, surface setup, offsets and visibility. awaitPaths
 * waits for the renderer to load the picks, and frames steps the main looper about 30 times a
 * second, recording each change of the current image. assertSlideshow then checks that every pick
 * appears and no image follows itself.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService.Engine;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import valrarix._datafeed.DataFeedService;
import valrarix.host.MediaStoreProvider;

/** The wallpaper shows the picked device images in turn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** A media store over a folder "Pics" of n images; returns their paths. */
  static List<String> mediaStore(TemporaryFolder tmp, int n) throws IOException {
    File dir = tmp.newFolder("media", "Pics");
    List<String> paths = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      File f = new File(dir, "p" + i + ".png");
      // Widths grow by 40 per image (120, 160, 200 for n = 3), so each file differs.
      ImageIO.write(new BufferedImage(120 + 40 * i, 160, BufferedImage.TYPE_INT_RGB), "png", f);
      paths.add(f.getPath());
    }
    // The provider gets the "media" parent folder, and it is registered under the authority
    // "media".
    MediaStoreProvider.setFolder(dir.getParentFile());
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    return paths;
  }

  /** Waits (real time) until the renderer holds n device images. */
  static void awaitPaths(WallpaperRenderer renderer, int n) throws InterruptedException {
    // Polls for up to 500 x 10 ms, about 5 s, and reads the list size under the renderer's own
    // lock so a list filled on another thread is seen in a consistent state.
    for (int i = 0; i < 500; i++) {
      synchronized (renderer) {
        if (renderer.externalImageList.size() == n) return;
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    throw new AssertionError("the picked images did not reach the renderer");
  }

  /** Runs the host's frames for the given seconds; returns the images shown, in order. */
  static List<String> frames(Supplier<String> current, float seconds) {
    List<String> shown = new ArrayList<>();
    // Each step advances the looper clock by 33 ms; 10 s gives 304 steps, t = 0 to 9999.
    for (int t = 0; t < seconds * 1000; t += 33) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
      String image = current.get();
      // Records an image only when it differs from the last one recorded, so the result is the
      // order of changes rather than one entry per frame.
      if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(image)) shown.add(image);
    }
    return shown;
  }

  static void assertSlideshow(List<String> paths, List<String> shown) {
    List<String> pictures = new ArrayList<>(shown);
    // remove(Object) drops only the first occurrence of the placeholder.
    pictures.remove("images_not_selected"); // shown until the picks arrive
    assertTrue("shown: " + shown, pictures.size() >= 3);
    assertEquals(new HashSet<>(paths), new HashSet<>(pictures));
    for (int i = 1; i < pictures.size(); i++) assertNotEquals(pictures.get(i - 1), pictures.get(i));
  }

  @Test
  public void showsThePickedImagesInTurn() throws Exception {
    List<String> paths = mediaStore(tmp, 3);
    RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit()
        .putString("pref_images", String.join(",", paths)).putString("pref_imagetime", "2").commit();
    Intent bind = new Intent(RuntimeEnvironment.getApplication(), DataFeedService.class);
    // Without this, binding to DataFeedService would get no binder from the service built here.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), DataFeedService.class),
        Robolectric.buildService(DataFeedService.class, bind).create().get().onBind(bind));

    WallpaperService service = Robolectric.buildService(WallpaperService.class).create().get();
    Engine engine = service.onCreateEngine();
    engine.onCreate(engine.getSurfaceHolder());
    engine.onSurfaceCreated(engine.getSurfaceHolder());
    engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
    // Half offset with a 0.25 step puts the view on a middle page.
    engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
    engine.onVisibilityChanged(true);
    WallpaperRenderer renderer = WallpaperRenderer.getInstance();
    awaitPaths(renderer, 3);

    List<String> shown = frames(renderer::getCurrentImage, 10);
    assertSlideshow(paths, shown);
    // about every 2 s plus the 1 s fade
    assertTrue("shown: " + shown, shown.size() >= 4 && shown.size() <= 5);

    engine.onVisibilityChanged(false);
    String hidden = renderer.getCurrentImage();
    // While hidden, 5 s of frames must leave the current image unchanged.
    frames(renderer::getCurrentImage, 5);
    assertEquals(hidden, renderer.getCurrentImage());
    engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    engine.onDestroy();
    service.onDestroy();

    // A destroyed wallpaper no longer follows the settings.
    SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE);
    // The value written just before the source change must survive it now that the service is
    // gone.
    prefs.edit().putString("pref_dynamicimages", "a.jpg").commit();
    prefs.edit().putString("pref_imagesource", "reddit").commit();
    assertEquals("a.jpg", prefs.getString("pref_dynamicimages", ""));
  }
}
