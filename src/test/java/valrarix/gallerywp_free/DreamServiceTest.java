/*
 * Runs the daydream over three media-store images picked in the wallpaper's preferences, and
 * stands in for the system by hand. The test gives the dream an activity's window through
 * reflection, attaches it, starts dreaming and reports a 1080x1920 surface. The dream's renderer,
 * also read by reflection, is then sampled through the wallpaper test's helpers, which expect the
 * three images in turn.
 */
package valrarix.gallerywp_free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;
import android.view.ViewGroup;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The daydream shows the same slideshow, full screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamServiceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void showsThePickedImagesInTurn() throws Exception {
    List<String> paths = WallpaperServiceTest.mediaStore(tmp, 3);
    // The picked paths are stored comma-separated with pref_imagetime set to 2. commit writes them
    // synchronously, before the service is built.
    RuntimeEnvironment.getApplication().getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit()
        .putString("pref_images", String.join(",", paths)).putString("pref_imagetime", "2").commit();

    DreamService dream = Robolectric.buildService(DreamService.class).create().get();
    // The system gives the dream a window, attaches it and starts the dream.
    Activity window = Robolectric.buildActivity(Activity.class).setup().get();
    // No system attaches the dream here, so the window is injected directly. After
    // onAttachedToWindow the dream's SurfaceView is expected as the content's first child.
    ReflectionHelpers.setField(dream, "mWindow", window.getWindow());
    dream.onAttachedToWindow();
    dream.onDreamingStarted();
    ViewGroup content = window.findViewById(android.R.id.content);
    SurfaceView surface = (SurfaceView) content.getChildAt(0);
    // Reports a portrait surface size through the fake holder, as the system would once the
    // surface exists.
    shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920);
    WallpaperRenderer renderer = ReflectionHelpers.getField(dream, "renderer");
    WallpaperServiceTest.awaitPaths(renderer, 3);

    WallpaperServiceTest.assertSlideshow(paths, WallpaperServiceTest.frames(renderer::getCurrentImage, 10));
    // Dreaming is stopped before the service is destroyed, the same order the system uses.
    dream.onDreamingStopped();
    dream.onDestroy();
  }
}
