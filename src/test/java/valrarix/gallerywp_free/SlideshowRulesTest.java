/*
 * Tests how WallpaperRenderer picks images and which placeholder name it reports when it has none.
 * renderer sets the EngineContext to the application, builds a renderer, hands it the paths and
 * refreshes its list, so getCurrentImage is ready to read. A deleted file is skipped over 30 picks
 * while other images exist, and is reported as "image_missing" when it is the only one. With no
 * paths the placeholder depends on the media store and the image source preference.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;
import java.io.File;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix._engine30.EngineContext;

/** The rules the slideshow rests on: picking images and placeholder tiles. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowRulesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final Application app = RuntimeEnvironment.getApplication();

  private WallpaperRenderer renderer(List<String> paths) {
    // The engine context is set before the renderer is built.
    EngineContext.set(app);
    WallpaperRenderer renderer = new WallpaperRenderer(app);
    renderer.setExternalImages(paths);
    renderer.refreshImageList();
    return renderer;
  }

  @Test
  public void aDeletedPickIsDroppedOrShownMissing() throws Exception {
    List<String> paths = WallpaperServiceTest.mediaStore(tmp, 3);
    // The third file is deleted after being listed, so its path is still passed to the renderer.
    new File(paths.get(2)).delete();
    WallpaperRenderer renderer = renderer(paths);
    for (int i = 0; i < 30; i++) {
      renderer.pickNextImage();
      assertNotEquals(paths.get(2), renderer.getCurrentImage());
    }
    renderer = renderer(Collections.singletonList(paths.get(2)));
    renderer.pickNextImage();
    assertEquals("image_missing", renderer.getCurrentImage());
  }

  @Test
  public void placeholderTiles() throws Exception {
    // No media store is set up yet, which gives "images_unavailable".
    assertEquals("images_unavailable", renderer(Collections.emptyList()).getCurrentImage());
    // Registering the media store and marking storage as mounted, with nothing picked, gives
    // "images_not_selected".
    WallpaperServiceTest.mediaStore(tmp, 1);
    assertEquals("images_not_selected", renderer(Collections.emptyList()).getCurrentImage());
    // With a downloading source such as reddit, an empty list shows "images_downloading" instead.
    app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit().putString("pref_imagesource", "reddit").commit();
    assertEquals("images_downloading", renderer(Collections.emptyList()).getCurrentImage());
  }
}
