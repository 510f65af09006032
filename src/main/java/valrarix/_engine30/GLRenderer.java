package valrarix._engine30;

import android.content.Context;
import android.opengl.GLES20;

/**
 * A renderer that draws with GLES20 over the whole surface and knows the surface's shape.
 */
public abstract class GLRenderer extends BaseRenderer
{
	private int width = 0;
	private int height = 0;

	public GLRenderer(final Context context)
	{
		super(context);
	}

	@Override
	public void onSurfaceChanged(final int _width, final int _height)
	{
		width = _width;
		height = _height;
		// A subclass that overrides this must call super to keep the viewport and the size.
		GLES20.glViewport(0, 0, width, height);
	}

	/**
	 * Width over height of the surface; 1 until the surface size is known.
	 */
	public float getAspectRatio()
	{
		// Example: 1080x1920 gives 0.5625.
		return height > 0 ? (float)width / height : 1.0f;
	}

	public boolean isLandscape()
	{
		// A square surface counts as portrait.
		return width > height;
	}
}
