/*
 * Tests how FlickrFeed keeps its image list in the "galleryimages" file across feed instances,
 * prunes downloads to the storage limit and keeps everything when the server fails. setUp writes
 * three noisy 760 x 560 PNGs and one 300 x 200 PNG into a "flowers" folder served by FeedServer,
 * and uses a created DataFeedService as the context whose files folder holds the list and
 * downloads. feed builds a feed that searches "flowers"; parse runs GalleryImageParser over the
 * XML a fetch returns and collects the images. The single test fetches, reloads with a second feed
 * instance, lowers the limit to 1 and finally moves the folder away, checking the list and files
 * after each step.
 */
package valrarix.gallerywp_free.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import valrarix._datafeed.DataFeedService;
import valrarix._datafeed.FeedListener;
import valrarix.gallerywp_free.PrefsModes;
import valrarix.host.FeedServer;
import valrarix.host.ShadowXml;

/** The saved image list (galleryimages) across feed instances, the storage limit and a failing server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowXml.class)
public class FeedCacheTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	FeedServer server;
	Context context;

	/** Writes noisy PNGs of w x h under dir (noise keeps the JPEG copies large). */
	public static void writeImages(File dir, int w, int h, String... names) throws Exception {
		dir.mkdirs();
		// Seeding with the number of names makes the pixels the same on every run.
		Random random = new Random(names.length);
		for (String name : names) {
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					image.setRGB(x, y, random.nextInt());
			ImageIO.write(image, "png", new File(dir, name + ".png"));
		}
	}

	@Before
	public void setUp() throws Exception {
		writeImages(new File(tmp.getRoot(), "flowers"), 760, 560, "a", "b", "c");
		writeImages(new File(tmp.getRoot(), "flowers"), 300, 200, "small");
		server = new FeedServer(tmp.getRoot());
		server.start();
		context = Robolectric.buildService(DataFeedService.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	FlickrFeed feed() {
		FlickrFeed feed = new FlickrFeed();
		Bundle request = new Bundle();
		request.putString("search", "flowers");
		feed.setRequest(null, request);
		return feed;
	}

	ArrayList<GalleryImage> parse(String xml) {
		final ArrayList<GalleryImage> result = new ArrayList<GalleryImage>();
		ArrayList<FeedListener> listeners = new ArrayList<FeedListener>();
		listeners.add(new GalleryImageListener() {
			// Only image results are collected; the subscribe callbacks do nothing.
			public void onImagesParsed(ArrayList<GalleryImage> images) { result.addAll(images); }
			public void onSubscribed(int feedId, Bundle request) {}
			public void onSubscribeFailed(int feedId, Bundle request) {}
			public void onUnsubscribed(int feedId, Bundle request) {}
			public void onUnsubscribeFailed(int feedId, Bundle request) {}
		});
		new GalleryImageParser().process(xml, listeners);
		return result;
	}

	String saved() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(new File(context.getFilesDir(), "galleryimages").toPath()));
	}

	@Test
	public void listSurvivesReloadIsPrunedByLimitAndKeptWhenServerFails() throws Exception {
		ArrayList<GalleryImage> first = parse(feed().fetchData());
		assertEquals(4, first.size());
		String fileA = first.get(0).fileName;

		// A new feed instance reads galleryimages back and downloads the rest.
		FlickrFeed reloaded = feed();
		// The reloaded instance sets fastPolling to false before its first fetch.
		reloaded.fastPolling = false;
		ArrayList<GalleryImage> all = parse(reloaded.fetchData());
		assertEquals(4, all.size());
		// The first image keeps its file name, so it was read back from galleryimages rather than
		// downloaded under a new name.
		assertEquals(fileA, all.get(0).fileName);
		assertEquals("http://farm1.staticflickr.com/flowers/a_b.jpg", all.get(0).imageUrl);
		assertEquals("nobody@flickr.com (\"poster0\")", all.get(0).sourceUser);
		assertTrue(all.get(1).display && all.get(2).display);
		assertEquals(760, all.get(1).originalWidth);
		// Four files: galleryimages plus three others.
		assertEquals(4, context.fileList().length);
		long size = all.get(1).fileSize;
		// 760 x 560 noise gives a JPEG between 360 and 500 KB.
		assertTrue("jpeg size " + size, size > 360 * 1024 && size < 500 * 1024);

		// Over the storage limit the oldest download goes; its entry stays so it is not fetched again.
		context.getSharedPreferences("WallpaperPrefs", PrefsModes.prefsMode).edit().putString("pref_storagelimit", "1").commit();
		ArrayList<GalleryImage> pruned = parse(reloaded.fetchData());
		assertEquals(4, pruned.size());
		// The oldest entry loses its file name and display flag but stays in the list; the other
		// downloads stay displayed.
		assertEquals("", pruned.get(0).fileName);
		assertFalse(pruned.get(0).display);
		assertFalse(new File(context.getFilesDir(), fileA).exists());
		assertTrue(pruned.get(1).display && pruned.get(2).display);

		// A server answering 404 leaves the list and the files as they were.
		String before = saved();
		// With the "flowers" folder renamed the server answers 404, so fetchData returns null.
		assertTrue(new File(tmp.getRoot(), "flowers").renameTo(new File(tmp.getRoot(), "gone")));
		assertNull(reloaded.fetchData());
		assertEquals(before, saved());
		// galleryimages plus the two images left after pruning.
		assertEquals(3, context.fileList().length);
	}
}
