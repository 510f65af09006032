/*
 * Compiles two shader sources, links them into one program and finds uniform locations lazily by
 * slot. Each location is cached in a SparseIntArray so that later sets skip the GL query. The
 * setters skip a slot whose location is -1, so one slot list can serve programs that lack some
 * uniforms. Calls must run where the GL context is current. use must come before the setters,
 * since glUniform writes to the program in use.
 */
package valrarix._engine30;

import android.opengl.GLES20;
import android.util.SparseIntArray;

/**
 * A linked GLSL program. Uniforms are set by slot number; each slot has a fixed uniform name.
 */
public class RenderPass
{
	/**
	 * Slot numbers only key the cache and the name switch, so they need not be consecutive.
	 */
	public static final int MVP = 0;
	public static final int TEXTURE0 = 1;
	public static final int TEXTURE1 = 2;
	public static final int PROGRESS = 3;
	public static final int OFFSET = 33;
	public static final int SCALE = 34;
	public static final int TINT = 42;

	private final String name;
	public final int program;
	public final int positionAttribute;
	public final int texCoordAttribute;
	private final SparseIntArray locations = new SparseIntArray();

	public RenderPass(final String _name, final String vertexSource, final String fragmentSource)
	{
		name = _name;
		int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		// The shaders are flagged for deletion; they go when the program does.
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		// A failed link deletes the program before throwing, so the caller never gets a handle it
		// would have to clean up.
		if (status[0] == 0)
		{
			String log = GLES20.glGetProgramInfoLog(program);
			GLES20.glDeleteProgram(program);
			throw new IllegalStateException("Render pass " + name + " does not link: " + log);
		}
		// -1 when the shader has no such attribute. TransitionShader checks for that before
		// binding a pointer.
		positionAttribute = GLES20.glGetAttribLocation(program, "a_position");
		texCoordAttribute = GLES20.glGetAttribLocation(program, "a_texcoord");
	}

	/**
	 * Builds its error text from name, so the constructor must assign name before compiling.
	 */
	private int compile(final int type, final String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
		{
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new IllegalStateException("Shader of " + name + " does not compile: " + log);
		}
		return shader;
	}

	private static String uniformName(final int slot)
	{
		switch (slot)
		{
		case MVP: return "u_mvp";
		case TEXTURE0: return "u_texture0";
		case TEXTURE1: return "u_texture1";
		case PROGRESS: return "u_progress";
		case OFFSET: return "u_offset";
		case SCALE: return "u_scale";
		case TINT: return "u_tint";
		// An unknown slot throws here, on first use, before anything is cached for it.
		default: throw new IllegalArgumentException("No uniform slot " + slot);
		}
	}

	/**
	 * Location of the slot's uniform in this program, -1 when the program does not use it.
	 */
	private int location(final int slot)
	{
		int index = locations.indexOfKey(slot);
		// Misses that return -1 are cached too, so a uniform the program lacks is queried only
		// once.
		if (index >= 0) return locations.valueAt(index);
		int location = GLES20.glGetUniformLocation(program, uniformName(slot));
		locations.put(slot, location);
		return location;
	}

	public void use()
	{
		GLES20.glUseProgram(program);
	}

	public void setUniform1i(final int slot, final int value)
	{
		int location = location(slot);
		if (location >= 0) GLES20.glUniform1i(location, value);
	}

	public void setUniform1f(final int slot, final float value)
	{
		int location = location(slot);
		if (location >= 0) GLES20.glUniform1f(location, value);
	}

	public void setUniformVec3(final int slot, final Vec3 value)
	{
		int location = location(slot);
		if (location >= 0) GLES20.glUniform3f(location, value.x, value.y, value.z);
	}

	public void setUniform4f(final int slot, final float x, final float y, final float z, final float w)
	{
		int location = location(slot);
		if (location >= 0) GLES20.glUniform4f(location, x, y, z, w);
	}

	public void setUniformMatrix(final int slot, final Matrix2 matrix)
	{
		int location = location(slot);
		// Transpose is false because the column-major array is already in the layout GL expects.
		if (location >= 0) GLES20.glUniformMatrix4fv(location, 1, false, matrix.values, 0);
	}

	public void delete()
	{
		GLES20.glDeleteProgram(program);
	}
}
