/*
 * Wraps one 16-float array that every method overwrites or transforms in place through
 * android.opengl.Matrix. The array handed to GL uniforms is the same one these calls change.
 */
package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A 4x4 column-major matrix on android.opengl.Matrix; starts as identity.
 */
public class Matrix2
{
	/**
	 * Column-major means the element at row r and column c sits at index c * 4 + r, so a
	 * translation ends up in indices 12 to 14.
	 */
	public final float[] values = new float[16];

	public Matrix2()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		Matrix.setIdentityM(values, 0);
	}

	/**
	 * Replaces the whole matrix rather than composing with it, as setPerspective, setLookAt and
	 * setIdentity also do; call these before translate or scale.
	 */
	public void setOrtho(final float left, final float right, final float bottom, final float top, final float near, final float far)
	{
		Matrix.orthoM(values, 0, left, right, bottom, top, near, far);
	}

	public void setPerspective(final float fovy, final float aspect, final float near, final float far)
	{
		Matrix.perspectiveM(values, 0, fovy, aspect, near, far);
	}

	public void setLookAt(final float eyex, final float eyey, final float eyez, final float centerx, final float centery, final float centerz, final float upx, final float upy, final float upz)
	{
		Matrix.setLookAtM(values, 0, eyex, eyey, eyez, centerx, centery, centerz, upx, upy, upz);
	}

	public void translate(final float x, final float y, final float z)
	{
		// translateM multiplies on the right, so the offset is taken in the current local axes:
		// after scale(2, 2, 2), translate(1, 0, 0) moves by 2 units.
		Matrix.translateM(values, 0, x, y, z);
	}

	public void scale(final float x, final float y, final float z)
	{
		Matrix.scaleM(values, 0, x, y, z);
	}

	/**
	 * result = lhs * rhs; result must be a third matrix.
	 */
	public static void multiply(final Matrix2 result, final Matrix2 lhs, final Matrix2 rhs)
	{
		Matrix.multiplyMM(result.values, 0, lhs.values, 0, rhs.values, 0);
	}
}
