package valrarix._engine30;

import android.opengl.GLES20;

/**
 * The GL calls the renderers make, on GLES20; reached through the shared instance gl.
 */
public class GL20
{
	/**
	 * Each call forwards to GLES20 and needs a current GL context, which the renderer's
	 * main-thread frames provide.
	 */
	public static final GL20 gl = new GL20();

	public void glClearColor(final float red, final float green, final float blue, final float alpha)
	{
		GLES20.glClearColor(red, green, blue, alpha);
	}

	public void glClear(final int mask)
	{
		GLES20.glClear(mask);
	}

	public void glDepthMask(final boolean flag)
	{
		GLES20.glDepthMask(flag);
	}

	public void glEnable(final int cap)
	{
		GLES20.glEnable(cap);
	}

	public void glDisable(final int cap)
	{
		GLES20.glDisable(cap);
	}

	public void glBlendFunc(final int sfactor, final int dfactor)
	{
		GLES20.glBlendFunc(sfactor, dfactor);
	}
}
