/*
 * Daydream that draws a renderer on a full-screen SurfaceView. The surface callback records the
 * holder and size, and the renderer is shown only when a surface exists and dreaming has started;
 * whichever of the two comes second calls show(). Ending the dream hides the renderer but keeps
 * its EGL surface, while destroying the surface releases it. onCreate sets EngineContext before
 * createRenderer so the renderer can load resources.
 */
package valrarix._engine30;

import android.service.dreams.DreamService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A daydream drawn full screen by one renderer, made in onCreate by createRenderer(), with the
 * same drawing as the wallpaper: the renderer draws on the dream's surface while it dreams.
 */
public abstract class BaseDreamService extends DreamService
{
	protected BaseRenderer renderer = null;
	private SurfaceHolder holder = null;
	private int width = 0;
	private int height = 0;
	private boolean dreaming = false;

	private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceCreated(final SurfaceHolder _holder)
		{
			holder = _holder;
		}

		@Override
		public void surfaceChanged(final SurfaceHolder _holder, final int format, final int _width, final int _height)
		{
			holder = _holder;
			width = _width;
			height = _height;
			// Before onDreamingStarted the size is only remembered.
			if (dreaming) renderer.show(BaseRenderer.TYPE_DREAM, holder, width, height);
		}

		@Override
		public void surfaceDestroyed(final SurfaceHolder _holder)
		{
			// gone=true makes the renderer destroy its EGL surface; holder is cleared afterwards
			// so the call still matches the renderer's window.
			renderer.hide(BaseRenderer.TYPE_DREAM, holder, true);
			holder = null;
		}
	};

	protected abstract BaseRenderer createRenderer();

	@Override
	public void onCreate()
	{
		super.onCreate();
		EngineContext.set(this);
		renderer = createRenderer();
	}

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setFullscreen(true);
		SurfaceView view = new SurfaceView(this);
		view.getHolder().addCallback(surfaceCallback);
		setContentView(view);
	}

	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();
		dreaming = true;
		if (holder != null) renderer.show(BaseRenderer.TYPE_DREAM, holder, width, height);
	}

	@Override
	public void onDreamingStopped()
	{
		dreaming = false;
		// gone=false stops frames but keeps the EGL surface for a later show.
		renderer.hide(BaseRenderer.TYPE_DREAM, holder, false);
		super.onDreamingStopped();
	}

	@Override
	public void onDestroy()
	{
		renderer.onDestroy();
		super.onDestroy();
	}
}
