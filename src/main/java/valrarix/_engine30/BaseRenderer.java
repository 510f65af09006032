package valrarix._engine30;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A renderer and the one drawing loop the wallpaper engines and the daydream share: show() gives
 * it a window (a SurfaceHolder) to draw on with EGL14 at getFrameRate() frames a second on the
 * main thread; hide() stops it. All renderers share one GL context, so the engine's caches hold
 * for each of them. A type tells the callbacks who hosts the renderer.
 */
public abstract class BaseRenderer
{
	public static final int TYPE_WALLPAPER = 0;
	public static final int TYPE_DREAM = 1;

	/**
	 * Static: one display, config and context serve every renderer in the process.
	 */
	private static EGLDisplay display = null;
	private static EGLConfig config = null;
	private static EGLContext eglContext = null;
	/** Counts the GL contexts made, so each renderer sees when it needs onSurfaceCreated again. */
	private static int contextGeneration = 0;

	protected final Context context;

	/**
	 * Frames and all callbacks run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable()
	{
		@Override
		public void run()
		{
			drawFrame();
		}
	};
	private Object window = null;
	private EGLSurface surface = null;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int generation = 0;
	private boolean sizeChanged = false;
	private int type = TYPE_WALLPAPER;
	private boolean running = false;

	public BaseRenderer(final Context _context)
	{
		context = _context;
	}

	/** Drawing starts. */
	public void onStart()
	{
		// The pending frame is removed first, so only one frame chain is ever queued.
		handler.removeCallbacks(frame);
		handler.post(frame);
	}

	/** Drawing stops. */
	public void onStop()
	{
		handler.removeCallbacks(frame);
	}

	/** The host became visible; drawing follows. */
	public void onResume(final int type, final Bundle extras)
	{
	}

	/** The host was hidden; drawing has stopped. */
	public void onPause(final int type, final Bundle extras)
	{
	}

	/** The host's surface is going away. */
	public void onSaveState(final int type, final Bundle extras)
	{
	}

	/** EGL failed; extras hold "error", the EGL error code. Frames still run. */
	public void onError(final int type, final Bundle extras)
	{
	}

	/** Loading progress: current of total, over totalFiles files. */
	public void onProgress(final float current, final float total, final int totalFiles)
	{
	}

	/** The host scrolled to (xOffset, yOffset), each 0..1. */
	public void onOffsetsChanged(final float xOffset, final float yOffset)
	{
	}

	/** A GL context was made current for this renderer: (re)create GL objects. */
	public void onSurfaceCreated()
	{
	}

	/** The surface drawn on has this size. */
	public void onSurfaceChanged(final int width, final int height)
	{
	}

	public abstract void onDrawFrame();

	public float getFrameRate()
	{
		return 30.0f;
	}

	public void onDestroy()
	{
		hide(type, window, true);
	}

	private void error(final String what)
	{
		Bundle extras = new Bundle();
		extras.putString("call", what);
		// eglGetError returns the most recent EGL error and clears it. "call" names the EGL call
		// that failed.
		extras.putInt("error", EGL14.eglGetError());
		onError(type, extras);
	}

	/**
	 * The context is made only once and reused until it is lost. Each new context increments
	 * contextGeneration.
	 */
	private static boolean ensureContext()
	{
		if (eglContext != null) return true;
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// eglInitialize writes the EGL major version into version[0] and the minor version into
		// version[1].
		if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) return false;
		// 8 bits each of red, green and blue, renderable with OpenGL ES 2.
		int[] attributes = {
			EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
			EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] < 1) return false;
		EGLContext created = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
				new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
		if (created == null || created == EGL14.EGL_NO_CONTEXT) return false;
		config = configs[0];
		eglContext = created;
		// Every renderer now sees a generation that differs from its own, so each calls
		// onSurfaceCreated on its next makeCurrent.
		contextGeneration++;
		return true;
	}

	/**
	 * Makes the shared context current on this renderer's surface (false when there is none) and
	 * tells the renderer of a new context or a new surface size.
	 */
	private boolean makeCurrent()
	{
		// Without a surface or a context this is false, and no EGL call is made.
		boolean current = surface != null && eglContext != null && EGL14.eglMakeCurrent(display, surface, surface, eglContext);
		if (surface != null && !current) error("eglMakeCurrent");
		if (current && generation != contextGeneration)
		{
			generation = contextGeneration;
			onSurfaceCreated();
			// Objects made for a new context still need the viewport, so the size is sent again.
			sizeChanged = true;
		}
		if (sizeChanged)
		{
			sizeChanged = false;
			onSurfaceChanged(surfaceWidth, surfaceHeight);
		}
		return current;
	}

	private void destroySurface()
	{
		if (surface == null) return;
		// The context is released from the surface before the surface is destroyed.
		EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
		EGL14.eglDestroySurface(display, surface);
		surface = null;
	}

	/**
	 * Draws on the window (a Surface, SurfaceHolder or SurfaceTexture) of the given size from now
	 * on, starting the frames if they are not running.
	 */
	public final void show(final int _type, final Object _window, final int width, final int height)
	{
		type = _type;
		// A different window needs a new EGL surface; the same window keeps its existing one.
		if (_window != window) destroySurface();
		window = _window;
		if (surface == null)
		{
			// If creation fails, the frames still start below, and onDrawFrame runs without GL.
			if (!ensureContext()) error("eglCreateContext");
			else
			{
				EGLSurface created = EGL14.eglCreateWindowSurface(display, config, window, new int[] { EGL14.EGL_NONE }, 0);
				if (created == null || created == EGL14.EGL_NO_SURFACE) error("eglCreateWindowSurface");
				else surface = created;
			}
		}
		// OR-ed in, so a size change still waiting for makeCurrent is not lost.
		sizeChanged |= width != surfaceWidth || height != surfaceHeight;
		surfaceWidth = width;
		surfaceHeight = height;
		makeCurrent();
		// onResume and onStart run once per show/hide cycle, not on each resize.
		if (!running)
		{
			running = true;
			onResume(type, null);
			onStart();
		}
	}

	/**
	 * Stops drawing when the window is the one drawn on; gone: the window's surface is destroyed.
	 */
	public final void hide(final int _type, final Object _window, final boolean gone)
	{
		// A hide from a host whose window is not the one drawn on is ignored, so another host that
		// is showing keeps drawing.
		if (_window != window) return;
		if (running)
		{
			running = false;
			onStop();
			onPause(_type, null);
		}
		if (gone && window != null)
		{
			// onSaveState runs while the surface still exists.
			onSaveState(_type, null);
			destroySurface();
			// Cleared, so the next show makes a new surface even for the same object.
			window = null;
		}
	}

	/**
	 * One frame: the renderer's frame logic and drawing, then the next frame is timed. Without a
	 * GL surface the frame logic still runs.
	 */
	private void drawFrame()
	{
		// Drops a frame that was posted before hide.
		if (!running) return;
		long start = SystemClock.uptimeMillis();
		boolean current = makeCurrent();
		onDrawFrame();
		// Buffers are swapped only when the surface is current.
		if (current && !EGL14.eglSwapBuffers(display, surface))
		{
			if (EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST)
			{
				// Every renderer makes its GL objects again on the next context.
				EGL14.eglDestroyContext(display, eglContext);
				eglContext = null;
				if (!ensureContext()) error("eglCreateContext");
			}
		}
		// Example at 30 fps: the budget is 33 ms. A frame that took 10 ms waits 23 ms; one that
		// took 40 ms gives -7, which becomes 1 ms.
		long delay = (long)(1000.0f / getFrameRate()) - (SystemClock.uptimeMillis() - start);
		handler.postDelayed(frame, Math.max(delay, 1));
	}
}
