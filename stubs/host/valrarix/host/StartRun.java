/*
 * Stand-in for Android's system process, inside Robolectric's sandbox: starts the component named by
 * Start's arguments as Android would, feeds it the device's input and prints what the user would see.
 */
package valrarix.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.service.dreams.DreamService;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import valrarix._datafeed.DataFeedService;
import valrarix.gallerywp_free.WallpaperRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowXml.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {
	private static final String PKG = "valrarix.gallerywp_free";
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private final List<String[]> actions = new ArrayList<>();
	private Application app;
	private int toastsSeen = 0;
	private int width = 480, height = 800;
	private float seconds = 10;
	private String lastImage = null;
	private FeedServer feedServer;
	private WallpaperRenderer renderer;

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		String[] args = System.getProperty("start.args", "").split("\u0001", -1);
		String component = "LauncherActivity";
		Intent extras = new Intent();
		SharedPreferences.Editor prefs = app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			String value = i + 1 < args.length ? args[i + 1] : "";
			switch (arg) {
				case "": break;
				case "--images":
					MediaStoreProvider.setFolder(new File(value));
					ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
					Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
					// Sets up the native graphics on the main thread, not in two thumbnail workers at once.
					android.provider.MediaStore.Images.Thumbnails.getThumbnail(app.getContentResolver(), 1,
							android.provider.MediaStore.Images.Thumbnails.MICRO_KIND, null);
					i++;
					break;
				case "--feeds": feedServer = new FeedServer(new File(value)); feedServer.start(); i++; break;
				case "--accounts":
					for (String name : value.split(",")) {
						shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
					}
					i++;
					break;
				case "--service-running": {
					ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
					info.process = PKG;
					info.service = new ComponentName(PKG, PKG + ".WallpaperService");
					shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
							.setServices(Collections.singletonList(info));
					break;
				}
				case "--pref": {
					String[] kv = value.split("=", 2);
					if (kv[1].equals("true") || kv[1].equals("false")) prefs.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
					else prefs.putString(kv[0], kv[1]);
					i++;
					break;
				}
				case "--extra": { String[] kv = value.split("=", 2); extras.putExtra(kv[0], kv[1]); i++; break; }
				case "--seconds": seconds = Float.parseFloat(value); i++; break;
				case "--size": { String[] wh = value.split("x"); width = Integer.parseInt(wh[0]); height = Integer.parseInt(wh[1]); i++; break; }
				case "--tap": case "--wait": case "--set": actions.add(new String[] {arg, value}); i++; break;
				case "--back": case "--tap-wallpaper": actions.add(new String[] {arg, ""}); break;
				default:
					if (arg.startsWith("--")) throw new IllegalArgumentException("unknown option " + arg);
					component = arg;
			}
		}
		prefs.commit();
		Class<?> cls = Class.forName(component.contains(".") ? component : PKG + "." + component);
		if (Activity.class.isAssignableFrom(cls)) {
			runActivity(cls.asSubclass(Activity.class), extras);
		} else if (WallpaperService.class.isAssignableFrom(cls)) {
			runWallpaper(cls.asSubclass(WallpaperService.class));
		} else {
			runDream(cls.asSubclass(DreamService.class));
		}
		if (feedServer != null) feedServer.stop();
		System.out.println("preferences: " + new java.util.TreeMap<>(app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).getAll()));
	}

	// ---- activities -------------------------------------------------------------------------

	private void runActivity(Class<? extends Activity> cls, Intent extras) throws Exception {
		Intent intent = new Intent(app, cls).putExtras(extras);
		System.out.println("start: " + describe(intent));
		stack.push(Robolectric.buildActivity(cls, intent).setup());
		settle("started");
		for (String[] action : actions) {
			switch (action[0]) {
				case "--tap": tap(action[1]); break;
				case "--back": back(); break;
				case "--wait": break;
				default: throw new IllegalArgumentException(action[0] + " is for the wallpaper");
			}
			settle(action[0] + " " + action[1]);
		}
	}

	/** Lets the main looper and the background threads run, follows started activities, prints. */
	private void settle(String step) throws Exception {
		idle();
		System.out.println("== after " + step);
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			System.out.println("activity started: " + describe(started));
			ComponentName target = started.getComponent();
			if (target != null && target.getPackageName().equals(PKG)) {
				Class<? extends Activity> next = Class.forName(target.getClassName()).asSubclass(Activity.class);
				stack.push(Robolectric.buildActivity(next, started).setup());
				idle();
			}
		}
		while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
			System.out.println("activity finished: " + stack.pop().get().getClass().getSimpleName());
			if (!stack.isEmpty()) stack.peek().restart().resume();
		}
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; toastsSeen < toasts.size(); toastsSeen++) {
			System.out.println("toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
		View front = null;
		Dialog dialog = frontDialog();
		if (dialog != null) {
			front = dialog.getWindow().getDecorView();
			System.out.println("dialog: " + texts(front));
		}
		if (!stack.isEmpty()) {
			View screen = stack.peek().get().getWindow().getDecorView();
			System.out.println("screen " + stack.peek().get().getClass().getSimpleName() + ": " + texts(screen));
			if (front == null) front = screen;
		}
		if (front != null && front.getWidth() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
			front.draw(new Canvas(bitmap));
			save(bitmap);
		}
	}

	private static void idle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private static String describe(Intent intent) {
		String text = intent.toString();
		if (intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) text += " " + key + "=" + intent.getExtras().get(key);
		}
		return text;
	}

	private static String texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return String.join(" | ", out);
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString();
			if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
			out.add(view.isEnabled() ? text : text + " (disabled)");
		} else if (view instanceof CompoundButton) {
			out.add(((CompoundButton) view).isChecked() ? "[x]" : "[ ]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}

	/** The front-most dialog that still shows, or null. */
	private static Dialog frontDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) return shown.get(i);
		}
		return null;
	}

	private void tap(String text) {
		Dialog dialog = frontDialog();
		View root = dialog != null ? dialog.getWindow().getDecorView() : stack.peek().get().getWindow().getDecorView();
		// "#N" taps the N-th row or cell (from 1) of the list or grid on screen, for rows without text.
		View view = text.matches("#\\d+") ? item(root, Integer.parseInt(text.substring(1)) - 1) : find(root, text);
		if (view == null) throw new IllegalStateException("nothing shows \"" + text + "\"");
		// A list row is clicked through its list; anything else through itself or its nearest clickable parent.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable()) {
				v.performClick();
				return;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static View item(View view, int index) {
		if (view.getVisibility() != View.VISIBLE) return null;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			list.setSelection(index);
			shadowOf(Looper.getMainLooper()).idle();
			return list.getChildAt(index - list.getFirstVisiblePosition());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = item(group.getChildAt(i), index);
				if (found != null) return found;
			}
		}
		return null;
	}

	private void back() {
		Dialog dialog = frontDialog();
		if (dialog != null) dialog.onBackPressed();
		else stack.peek().get().onBackPressed();
	}

	// ---- wallpaper and daydream -------------------------------------------------------------

	/** Creates and binds the feed service, as Android does when the wallpaper binds it. */
	private void bindFeedService() {
		Intent intent = new Intent(app, DataFeedService.class);
		Service feeds = Robolectric.buildService(DataFeedService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataFeedService.class), feeds.onBind(intent));
	}

	private void runWallpaper(Class<? extends WallpaperService> cls) throws Exception {
		bindFeedService();
		WallpaperService service = Robolectric.buildService(cls).create().get();
		renderer = WallpaperRenderer.getInstance();
		WallpaperService.Engine engine = service.onCreateEngine();
		System.out.println("wallpaper engine " + engine.getClass().getSimpleName() + " on a " + width + "x" + height + " surface");
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
		engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, 0, 0);
		engine.onVisibilityChanged(true);
		float time = 0;
		for (String[] action : actions) {
			if (action[0].equals("--wait")) {
				time = frames(time, time + Float.parseFloat(action[1]));
			} else if (action[0].equals("--set")) {
				// What the settings screen does while the wallpaper runs.
				String[] kv = action[1].split("=", 2);
				System.out.println("preference " + action[1]);
				app.getSharedPreferences("WallpaperPrefs", Context.MODE_PRIVATE).edit().putString(kv[0], kv[1]).commit();
			} else if (action[0].equals("--tap-wallpaper")) {
				System.out.println("tap on the wallpaper");
				engine.onCommand(WallpaperManager.COMMAND_TAP, width / 2, height / 2, 0, null, false);
				settle("tap");
			}
		}
		frames(time, Math.max(time, seconds));
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		service.onDestroy();
	}

	/** Attaches the dream to a full-screen window, starts it dreaming and gives it its surface. */
	private void runDream(Class<? extends DreamService> cls) throws Exception {
		DreamService dream = Robolectric.buildService(cls).create().get();
		ReflectionHelpers.setField(dream, "mWindow", Robolectric.buildActivity(Activity.class).setup().get().getWindow());
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		ViewGroup content = dream.getWindow().findViewById(android.R.id.content);
		shadowOf((SurfaceView) content.getChildAt(0)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		renderer = ReflectionHelpers.getField(dream, "renderer");
		frames(0, seconds);
		dream.onDreamingStopped();
		dream.onDestroy();
	}

	/** Runs the frames from one time to another on the host's clock, printing each change of image. */
	private float frames(float from, float to) throws Exception {
		int frameMillis = (int) (1000 / renderer.getFrameRate());
		float time = from;
		for (; time < to; time += frameMillis / 1000f) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frameMillis));
			Thread.sleep(frameMillis);
			String image = renderer.getCurrentImage();
			if (image != null && !image.equals(lastImage)) {
				lastImage = image;
				System.out.println(String.format("%6.2f s: showing %s", time, image));
				Bitmap bitmap = decode(image);
				if (bitmap != null) save(bitmap);
			}
		}
		return time;
	}

	private Bitmap decode(String image) throws Exception {
		File file = image.startsWith("/") ? new File(image) : app.getFileStreamPath(image);
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				return BitmapFactory.decodeStream(in);
			}
		}
		int id = app.getResources().getIdentifier(image, "drawable", PKG);
		return id == 0 ? null : BitmapFactory.decodeResource(app.getResources(), id);
	}

	private static void save(Bitmap bitmap) throws Exception {
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
