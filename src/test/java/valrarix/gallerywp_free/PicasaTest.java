/*
 * Tests the Picasa sign-in that ticking "use my Picasa account" starts in the settings, and the
 * Picasa feed source, against a local HTTP server. setUp clears every "gms.auth." system property,
 * writes one JPEG into each test folder, serves that folder through PicasaHandler under /data/,
 * and sets the "picasa.root" property to that address. The sign-in tests tick the box the way a
 * list click does, then poll with waitFor while running the main looper until a dialog or the
 * checked box appears. The feed tests fill a request Bundle, run PicasaSource.fetchData and look
 * for paths and attributes in the text it returns.
 */
package valrarix.gallerywp_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import valrarix._datafeed.DataFeedService;
import valrarix.gallerywp_free.feed.PicasaSource;
import valrarix.host.PicasaHandler;

@RunWith(RobolectricTestRunner.class)
public class PicasaTest {
	private static final String USER = "ann@example.com";
	/**
	 * The "gms.auth.cache." key is built from the account and this scope, so the token taken here
	 * is the one the app is handed only while the two scope strings match exactly.
	 */
	private static final String SCOPE = "oauth2: https://picasaweb.google.com/data/"; // as usingOAuth2 writes it
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// System properties outlive a test within the JVM, so tokens cached or revoked by an
		// earlier test would otherwise leak into this one.
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("gms.auth.")) System.clearProperty(key);
		}
		// Images: public search folder "flowers", and the album "Trip" of the account.
		for (String dir : new String[] {"flowers", USER + "/Trip"}) {
			new File(folder.getRoot(), dir).mkdirs();
			// The 1024 x 768 size is what the feed tests later find as original_width="1024".
			ImageIO.write(new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB), "jpg", new File(folder.getRoot(), dir + "/rose.jpg"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/data/", new PicasaHandler(folder.getRoot()));
		server.start();
		System.setProperty("picasa.root", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/");
		// With pref_first_time false the help dialog does not open on the settings' first start,
		// so the account dialogs are the latest ones the tests look at.
		app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit()
				.putString("pref_imagesource", "picasa").putBoolean("pref_first_time", false).commit();
	}

	@After
	public void tearDown() {
		// Stopping with no delay frees the port, and clearing the property stops the next test
		// from reaching a closed server.
		server.stop(0);
		System.clearProperty("picasa.root");
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 200 x 50 ms, about 10 s of real time, and idles the main looper each
		// round so results posted from worker threads get delivered. On a timeout it returns
		// quietly and the caller's next assertion reports the failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void addAccount(String name) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
	}

	private String storedAccount() {
		return app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getString("pref_userpicasaaccount", "");
	}

	/** Opens the settings and ticks "use my Picasa account" in the list, as the user does. */
	private CheckBoxPreference tickAccountBox(WallpaperSettings settings) {
		// Runs pending main-thread work first so the preference list has its adapter and rows
		// before they are searched.
		shadowOf(Looper.getMainLooper()).idle();
		CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("pref_useuserpicasaaccount");
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matching the box by identity and clicking its row goes through the list's item-click
			// handling, as a user tap does, rather than calling setChecked directly.
			if (adapter.getItem(i) == box) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		return box;
	}

	@Test
	public void tickingTheBoxSignsInWithTheDeviceAccount() throws Exception {
		addAccount(USER);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		CheckBoxPreference box = tickAccountBox(settings);
		// The progress dialog is checked right after the click, before any idling, because the
		// sign-in is still running at that point.
		assertTrue(settings.progressDialog.isShowing());
		waitFor(box::isChecked);
		assertTrue(box.isChecked());
		assertEquals(USER, storedAccount());
		// Once the sign-in succeeds the activity drops its progress dialog reference.
		assertEquals(null, settings.progressDialog);
	}

	@Test
	public void revokedTokenIsClearedAndTheRetryGetsAFreshOne() throws Exception {
		addAccount(USER);
		// Fetches, and caches under the account and scope, the token the app will be handed later.
		String revoked = GoogleAuthUtil.getToken(app, USER, SCOPE);
		System.clearProperty("gms.auth.token." + revoked); // the server no longer accepts it
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		CheckBoxPreference box = tickAccountBox(settings);
		// The box ends up checked only if the app clears the refused token and its second getToken
		// mints a new one.
		waitFor(box::isChecked);
		assertTrue(box.isChecked());
	}

	@Test
	public void aFeedThatKeepsRefusingEndsInTheFailureDialog() throws Exception {
		addAccount(USER);
		// This context refuses every request with 403 and no body (length -1); moving picasa.root
		// to it makes every feed request fail.
		server.createContext("/denied/", ex -> { ex.sendResponseHeaders(403, -1); ex.close(); });
		System.setProperty("picasa.root", "http://127.0.0.1:" + server.getAddress().getPort() + "/denied/");
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		CheckBoxPreference box = tickAccountBox(settings);
		waitFor(() -> settings.messageDialog != null);
		assertEquals(app.getString(R.string.pref_userpicasaaccount_authenticatingfailed_title),
				shadowOf((AlertDialog) settings.messageDialog).getTitle());
		assertFalse(box.isChecked());
	}

	@Test
	public void severalAccountsAreOfferedAndTheChosenOneIsStored() throws Exception {
		addAccount("bob@example.com");
		addAccount(USER);
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		CheckBoxPreference box = tickAccountBox(settings);
		waitFor(() -> settings.accountPickerDialog != null);
		ShadowAlertDialog picker = shadowOf((AlertDialog) settings.accountPickerDialog);
		// With two "com.google" accounts the picker lists both, and the click looks up the index
		// of USER instead of assuming an order.
		assertEquals(2, picker.getItems().length);
		picker.clickOnItem(java.util.Arrays.asList(picker.getItems()).indexOf(USER));
		waitFor(box::isChecked);
		assertEquals(USER, storedAccount());
	}

	@Test
	public void withoutAccountTheNoAccountDialogShowsAndTheBoxStaysOff() throws Exception {
		// No account is added, so the device has no "com.google" account.
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		CheckBoxPreference box = tickAccountBox(settings);
		waitFor(() -> settings.messageDialog != null);
		assertEquals(app.getString(R.string.pref_userpicasaaccount_authenticationnoaccount_title),
				shadowOf((AlertDialog) settings.messageDialog).getTitle());
		assertFalse(box.isChecked());
		// The stored account keeps the default of "" passed by storedAccount.
		assertEquals("", storedAccount());
	}

	private String fetch(Bundle request) {
		// The DataFeedService is created first, then a new PicasaSource gets the request with a
		// null first argument and returns the text fetchData produces.
		Robolectric.buildService(DataFeedService.class).create();
		PicasaSource source = new PicasaSource();
		source.setRequest(null, request);
		return source.fetchData();
	}

	@Test
	public void publicSearchDownloadsTheFullSizeImages() throws Exception {
		Bundle request = new Bundle();
		request.putString("search", "flowers");
		String list = fetch(request);
		// The "s0" path segment and width 1024 show that the list points at the full-size image
		// written in setUp.
		assertTrue(list, list.contains("/data/media/flowers/s0/rose.jpg"));
		assertTrue(list, list.contains("original_width=\"1024\""));
		assertTrue(list, list.contains("source_user=\"flowers\""));
	}

	@Test
	public void accountFeedReadsTheAlbumsWithTheAccountsToken() throws Exception {
		addAccount(USER);
		Bundle request = new Bundle();
		request.putString("search", "rose");
		// Setting picasa_user reads that account's albums, so the match is found in USER/Trip
		// rather than in the public folder.
		request.putString("picasa_user", USER);
		String list = fetch(request);
		assertTrue(list, list.contains("/data/media/" + USER + "/Trip/s0/rose.jpg"));
		assertTrue(list, list.contains("original_width=\"1024\""));
	}
}
