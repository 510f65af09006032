/*
 * Tests the image picker against a media-store provider backed by two temporary folders of
 * generated 16x16 PNGs, and reads the selection back from imagelist.db rather than from the views.
 * Loaders, thumbnail workers and ImageUpdateThread selection workers run on real threads. Each
 * check therefore goes through await, which advances the main looper in fake time and sleeps in
 * real time until a condition holds. Every activity is started through start, so tearDown can
 * destroy it and wait for the workers to go idle before the next test.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import valrarix.gallerywp_free.priority.OrderedBlockingQueue;
import valrarix.host.MediaStoreProvider;

/** The image picker over a media store of two folders, Alpha (3 images) and Beta (22). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageListActivityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File alpha;
  /**
   * Holds the controller of every activity a test starts, so tearDown can end the ones still
   * alive.
   */
  private final java.util.List<ActivityController<ImageListActivity>> started = new java.util.ArrayList<>();

  @Before
  public void setUp() throws IOException {
    alpha = tmp.newFolder("media", "Alpha");
    File beta = tmp.newFolder("media", "Beta");
    // Alpha's images are red, green and blue in order, because 0xff0000 shifted right by 8 and by
    // 16 bits gives 0x00ff00 and 0x0000ff.
    for (int i = 0; i < 3; i++) png(new File(alpha, "a" + i + ".png"), 0xff0000 >> (8 * i));
    // Beta's greys repeat after 16 images, so b16 to b21 share colours with b00 to b05. The
    // two-digit names keep each file's sort order equal to its index.
    for (int i = 0; i < 22; i++) png(new File(beta, String.format("b%02d.png", i)), 0x101010 * (i % 16));
    // The provider serves the common parent folder, so both subfolders become buckets.
    MediaStoreProvider.setFolder(alpha.getParentFile());
    Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    // The first native decode of a file descriptor sets up the native graphics; done here on the
    // main thread, since that set-up races when two thumbnail workers start it together.
    android.provider.MediaStore.Images.Thumbnails.getThumbnail(
        RuntimeEnvironment.getApplication().getContentResolver(), 1, android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, null);
  }

  /** Ends the activities so their selection workers stop before the next test. */
  @After
  public void tearDown() {
    // Activities that a test already destroyed are skipped.
    for (ActivityController<ImageListActivity> c : started) if (!c.get().isDestroyed()) c.pause().stop().destroy();
    // Waits until every selection worker is waiting, so none writes the database during the next
    // test.
    await(ImageListActivityTest::workersIdle);
  }

  @Test
  public void picksImagesOfABucketAndKeepsThemOverARecreate() {
    ActivityController<ImageListActivity> c = start();
    ImageListActivity a = c.get();
    ListView buckets = a.findViewById(R.id.bucket_list_view);
    // Two folders plus the combined All images row make three rows.
    await(() -> buckets.getChildCount() == 3);
    assertEquals("Alpha", text(buckets.getChildAt(0)));
    assertEquals("Beta", text(buckets.getChildAt(1)));
    assertEquals("All images", text(buckets.getChildAt(2)));

    buckets.getChildAt(0).performClick();
    assertEquals(View.GONE, a.findViewById(R.id.bucket_list_layout).getVisibility());
    assertEquals("Folder: Alpha", ((TextView) a.findViewById(R.id.image_bucket_name)).getText().toString());
    GridView grid = a.findViewById(R.id.image_list_grid);
    // Waiting for the third tile to show opaque blue means Alpha's last thumbnail has loaded, not
    // only the first.
    await(() -> grid.getChildCount() == 3 && !disabled(grid.getChildAt(0)) && thumbnail(grid.getChildAt(2)) == 0xff0000ff);
    assertEquals(0xffff0000, thumbnail(grid.getChildAt(0)));
    grid.getChildAt(0).performClick();
    String path = new File(alpha, "a0.png").getAbsolutePath();
    // The selection is written on a worker thread, so both the stored path and the tile's
    // highlight are awaited.
    await(() -> selectedInDb().equals("[" + path + "]") && highlighted(grid.getChildAt(0)));

    // Recreating the activity keeps the open folder and its highlight, and a second click on the
    // same tile deselects it.
    a = c.recreate().get();
    GridView grid2 = a.findViewById(R.id.image_list_grid);
    await(() -> grid2.getChildCount() == 3 && highlighted(grid2.getChildAt(0)));
    grid2.getChildAt(0).performClick();
    await(() -> selectedInDb().equals("[]") && !highlighted(grid2.getChildAt(0)));

    // Back from an open folder returns to the bucket list instead of leaving the activity.
    a.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(View.VISIBLE, a.findViewById(R.id.bucket_list_layout).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.image_list_layout).getVisibility());
  }

  @Test
  public void freeEditionStopsAtTwentyImagesAndRefusesSelectAll() {
    ImageListActivity a = openBucket(1);
    ImageCursorAdapter ad = a.imageAdapter;
    GridView grid = a.findViewById(R.id.image_list_grid);
    await(() -> ad.getCount() == 22);
    // The grid may lay out only some of the 22 tiles, so the adapter builds a view for each
    // position directly.
    for (int i = 0; i < 22; i++) ad.getView(i, null, grid);
    await(() -> !disabled(ad.getView(21, null, grid)));
    for (int i = 0; i < 20; i++) ad.getView(i, null, grid).performClick();
    // The 20 selections must be stored before the 21st click, so the limit is checked against a
    // settled count.
    await(() -> selectedInDb().split(",").length == 20 && workersIdle());
    ad.getView(20, null, grid).performClick();
    // The 21st image is refused with a toast that names the limit of 20, and its tile stays
    // unhighlighted.
    assertEquals(a.getString(R.string.free_max_images_exceeded, 20), ShadowToast.getTextOfLatestToast());
    assertTrue(!highlighted(ad.getView(20, null, grid)));

    ad.getView(0, null, grid).performClick(); // deselecting is always allowed and frees a slot
    ad.getView(20, null, grid).performClick();
    // Freeing b00 lets b20 in, which leaves 20 stored paths and none of them b00.
    await(() -> selectedInDb().split(",").length == 20 && !selectedInDb().contains("b00.png"));

    // Clearing the toasts makes the next check see only the select-all toast.
    ShadowToast.reset();
    a.findViewById(R.id.image_select_all_button).performClick();
    assertEquals(a.getString(R.string.free_select_all_disabled), ShadowToast.getTextOfLatestToast());
    assertEquals(20, selectedInDb().split(",").length);
  }

  @Test
  public void emptyFolderShowsNoImagesText() throws IOException {
    MediaStoreProvider.setFolder(tmp.newFolder("empty"));
    // With an empty media folder, the only bucket row is All images.
    ImageListActivity a = openBucket(0); // only "All images" is listed
    await(() -> a.findViewById(R.id.image_no_images_text).getVisibility() == View.VISIBLE);
  }

  @Test
  public void selectionsSurviveARestartAndDeselectAllClearsTheBucket() {
    ActivityController<ImageListActivity> c = start();
    ListView buckets = c.get().findViewById(R.id.bucket_list_view);
    await(() -> buckets.getChildCount() == 3);
    buckets.getChildAt(0).performClick();
    GridView grid = c.get().findViewById(R.id.image_list_grid);
    await(() -> grid.getChildCount() == 3 && !disabled(grid.getChildAt(2)));
    grid.getChildAt(1).performClick();
    grid.getChildAt(2).performClick();
    await(() -> selectedInDb().split(",").length == 2);
    // The first activity is destroyed and a new one opened, so the highlights below can only come
    // from the database.
    c.pause().stop().destroy();

    ImageListActivity a = openBucket(0);
    GridView grid2 = a.findViewById(R.id.image_list_grid);
    await(() -> grid2.getChildCount() == 3 && highlighted(grid2.getChildAt(1)) && highlighted(grid2.getChildAt(2)));
    assertTrue(!highlighted(grid2.getChildAt(0)));
    // Select none clears every selection in the open folder.
    a.findViewById(R.id.image_select_none_button).performClick();
    await(() -> selectedInDb().equals("[]") && !highlighted(grid2.getChildAt(1)));
  }

  @Test
  public void aSelectionQueuedWithADeselectAllOfAnotherFolderIsStillWritten() throws Exception {
    // Runs the selection manager without an activity, with a listener that ignores path updates.
    ImageSelectionManager manager = new ImageSelectionManager(RuntimeEnvironment.getApplication(), (PathsListener) paths -> { });
    await(() -> !manager.isInitializing());
    ImageUpdateThread wallpaperWorker = new ImageUpdateThread(manager);
    // Acquiring on behalf of another worker holds the database, so the manager's worker blocks
    // before its first write.
    ImageSelectionManager.acquire(wallpaperWorker); // the wallpaper's worker holds the database
    manager.setImageSelected("b", true, 2);
    // The sleep gives the worker time to take the first request and block on the database.
    Thread.sleep(200);
    await(ImageListActivityTest::workersIdle); // the first pass waits for the database
    // The deselect-all of folder 2 and the selection of "a" in folder 1 are queued while the first
    // write is still blocked. After the release only "a" is stored: the folder-wide deselect
    // removes "b" but does not swallow the later selection.
    manager.setBucketSelected(false, 2);
    manager.setImageSelected("a", true, 1);
    ImageSelectionManager.release(wallpaperWorker);
    await(() -> selectedInDb().equals("[a]") && workersIdle());
    manager.stop();
  }

  @Test
  public void thumbnailQueueGivesUpAtOnceAndHandsOutItsTasks() throws Exception {
    OrderedBlockingQueue<Runnable> queue = new OrderedBlockingQueue<>();
    ExecutorService poller = Executors.newSingleThreadExecutor();
    // A zero-timeout poll on an empty queue must return null. Running it on its own thread with a
    // five-second limit turns a blocking poll into a failure instead of a hang.
    assertNull(poller.submit(() -> queue.poll(0, TimeUnit.MILLISECONDS)).get(5, TimeUnit.SECONDS));
    poller.shutdownNow();
    Runnable task = () -> { };
    queue.add(task);
    // Both toArray forms must return the queued task.
    assertArrayEquals(new Runnable[] {task}, queue.toArray(new Runnable[0]));
    assertArrayEquals(new Object[] {task}, queue.toArray());
  }

  private ImageListActivity openBucket(int row) {
    ImageListActivity a = start().get();
    ListView buckets = a.findViewById(R.id.bucket_list_view);
    await(() -> buckets.getChildCount() > row);
    buckets.getChildAt(row).performClick();
    return a;
  }

  private ActivityController<ImageListActivity> start() {
    started.add(Robolectric.buildActivity(ImageListActivity.class).setup());
    return started.get(started.size() - 1);
  }

  private static String text(View row) {
    return ((TextView) row.findViewById(R.id.bucket_list_text)).getText().toString();
  }

  private static boolean disabled(View item) {
    return item.findViewById(R.id.image_list_image_disabled).getVisibility() == View.VISIBLE;
  }

  /** The colour of the picture an image item shows (the grey tile while its thumbnail loads). */
  private static int thumbnail(View item) {
    ImageView v = item.findViewById(R.id.image_list_image_view);
    // Pixel (8, 8) lies inside a one-colour 16x16 image, so any pixel gives its colour, and a
    // drawable that is not a BitmapDrawable yields 0.
    return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(8, 8) : 0;
  }

  private static boolean highlighted(View item) {
    return item.findViewById(R.id.image_list_image_highlight).getVisibility() == View.VISIBLE;
  }

  /** The selected image paths stored in imagelist.db, sorted. */
  private static String selectedInDb() {
    File f = RuntimeEnvironment.getApplication().getDatabasePath("imagelist.db");
    // "none" means the database was never created, which differs from an empty "[]".
    if (!f.exists()) return "none";
    java.util.List<String> names = new java.util.ArrayList<>();
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT name FROM Image WHERE selected = 1 ORDER BY name", null)) {
      while (c.moveToNext()) names.add(c.getString(0));
    }
    return names.toString();
  }

  /** True when every selection worker waits for work, its last result delivered. */
  private static boolean workersIdle() {
    return Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t instanceof ImageUpdateThread).allMatch(t -> t.getState() == Thread.State.WAITING);
  }

  /** Runs the main looper until the background loaders and the selection worker have delivered. */
  private static void await(BooleanSupplier done) {
    // Each round advances the main looper by 20 ms of fake time and sleeps 5 ms of real time so
    // the worker threads progress. After 1000 rounds the final assert fails if the condition never
    // held.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    assertTrue(done.getAsBoolean());
  }

  /** Writes a 16x16 PNG of one colour. */
  static void png(File f, int rgb) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < 16; y++) {
      // Each scanline starts with filter type 0 (none) followed by 16 RGB triples, so the data is
      // 16 x (1 + 48) = 784 bytes before compression.
      raw.write(0);
      for (int x = 0; x < 16; x++) raw.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
    }
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    // DeflaterOutputStream writes the zlib format, which PNG requires for IDAT data.
    try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
      d.write(raw.toByteArray());
    }
    try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
      o.write(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
      // Width 16, height 16, bit depth 8 and colour type 2 (RGB), then standard compression and
      // filter and no interlace.
      chunk(o, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
      chunk(o, "IDAT", z.toByteArray());
      chunk(o, "IEND", new byte[0]);
    }
  }

  private static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
    // Each chunk is its length, type, data and a CRC-32 over the type and data, as the PNG format
    // requires.
    CRC32 crc = new CRC32();
    crc.update(type.getBytes());
    crc.update(data);
    o.writeInt(data.length);
    o.writeBytes(type);
    o.write(data);
    o.writeInt((int) crc.getValue());
  }
}
