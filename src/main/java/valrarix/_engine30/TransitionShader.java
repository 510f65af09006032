package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A transition between two images: draws the image quad with a render pass, sampling the source
 * image from one texture unit and the target from another at the given progress. The quad is
 * 16 x 16 in the x-z plane (z up), facing a camera that looks along +y.
 */
public class TransitionShader
{
	/**
	 * The strip goes bottom-left, bottom-right, top-left, top-right, making two triangles; v is 0
	 * at the top edge (z = 8).
	 */
	private static final float[] QUAD = {
		// x, y, z, u, v
		-8.0f, 0.0f, -8.0f, 0.0f, 1.0f,
		8.0f, 0.0f, -8.0f, 1.0f, 1.0f,
		-8.0f, 0.0f, 8.0f, 0.0f, 0.0f,
		8.0f, 0.0f, 8.0f, 1.0f, 0.0f,
	};
	/**
	 * A direct buffer in native order, as glVertexAttribPointer needs. It is shared by every
	 * instance, and draw moves its position.
	 */
	private static final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

	private final int id;

	public TransitionShader(final int _id)
	{
		id = _id;
	}

	public int getId()
	{
		return id;
	}

	public void draw(final RenderPass pass, final int sourceUnit, final int targetUnit, final float progress)
	{
		// Unit numbers such as 0 and 1, not GL_TEXTURE0 enums; the pass must already be in use.
		pass.setUniform1i(RenderPass.TEXTURE0, sourceUnit);
		pass.setUniform1i(RenderPass.TEXTURE1, targetUnit);
		pass.setUniform1f(RenderPass.PROGRESS, progress);
		if (pass.positionAttribute >= 0)
		{
			quad.position(0);
			// Stride is 20 bytes, 5 floats of 4 bytes per vertex. The attribute starts at the
			// buffer's current position, so position(3) points at u.
			GLES20.glVertexAttribPointer(pass.positionAttribute, 3, GLES20.GL_FLOAT, false, 20, quad);
			GLES20.glEnableVertexAttribArray(pass.positionAttribute);
		}
		if (pass.texCoordAttribute >= 0)
		{
			quad.position(3);
			GLES20.glVertexAttribPointer(pass.texCoordAttribute, 2, GLES20.GL_FLOAT, false, 20, quad);
			GLES20.glEnableVertexAttribArray(pass.texCoordAttribute);
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
