/*
 * Live wallpaper whose engines share one renderer created in onCreate, after EngineContext is set.
 * Each BaseEngine remembers its holder, size and visibility. Becoming visible with a surface shows
 * the renderer on that holder, and becoming hidden stops it without dropping the surface. Because
 * hide ignores any window but the one being drawn, only the engine currently drawn can stop the
 * renderer. A newly visible engine takes the renderer over, and show destroys the previous
 * window's surface.
 */
package valrarix._engine30;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A live wallpaper drawn by one renderer, made in onCreate by createRenderer(). Each engine
 * (BaseEngine) hands the renderer its surface while it is visible, and its scroll position.
 */
public abstract class BaseWallpaperService extends WallpaperService
{
	protected BaseRenderer renderer = null;

	protected abstract BaseRenderer createRenderer();

	@Override
	public void onCreate()
	{
		super.onCreate();
		EngineContext.set(this);
		renderer = createRenderer();
	}

	@Override
	public void onDestroy()
	{
		renderer.onDestroy();
		super.onDestroy();
	}

	public class BaseEngine extends Engine
	{
		private SurfaceHolder holder = null;
		private int width = 0;
		private int height = 0;
		private boolean visible = false;

		@Override
		public void onSurfaceChanged(final SurfaceHolder _holder, final int format, final int _width, final int _height)
		{
			super.onSurfaceChanged(_holder, format, _width, _height);
			holder = _holder;
			width = _width;
			height = _height;
			// While hidden, a size change is stored for the next show.
			if (visible) renderer.show(BaseRenderer.TYPE_WALLPAPER, holder, width, height);
		}

		@Override
		public void onSurfaceDestroyed(final SurfaceHolder _holder)
		{
			renderer.hide(BaseRenderer.TYPE_WALLPAPER, holder, true);
			holder = null;
			super.onSurfaceDestroyed(_holder);
		}

		@Override
		public void onVisibilityChanged(final boolean _visible)
		{
			visible = _visible;
			// Visible without a surface does nothing; onSurfaceChanged shows the renderer once the
			// holder arrives.
			if (visible && holder != null) renderer.show(BaseRenderer.TYPE_WALLPAPER, holder, width, height);
			else if (!visible) renderer.hide(BaseRenderer.TYPE_WALLPAPER, holder, false);
		}

		@Override
		public void onOffsetsChanged(final float xOffset, final float yOffset, final float xOffsetStep, final float yOffsetStep, final int xPixelOffset, final int yPixelOffset)
		{
			// Only the 0..1 offsets are passed; the steps and pixel offsets are dropped.
			renderer.onOffsetsChanged(xOffset, yOffset);
		}

		@Override
		public void onDestroy()
		{
			// Releases this engine's surface if the renderer still draws on it.
			renderer.hide(BaseRenderer.TYPE_WALLPAPER, holder, true);
			holder = null;
			super.onDestroy();
		}
	}
}
