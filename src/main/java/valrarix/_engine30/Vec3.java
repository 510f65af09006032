/*
 * A mutable vector whose fields change in place. copy and add alter this instance and return
 * nothing, so every holder of the reference sees the change.
 */
package valrarix._engine30;

/**
 * A 3-component float vector.
 */
public class Vec3
{
	public float x;
	public float y;
	public float z;

	public Vec3()
	{
	}

	public Vec3(final float _x, final float _y, final float _z)
	{
		set(_x, _y, _z);
	}

	public void set(final float _x, final float _y, final float _z)
	{
		x = _x;
		y = _y;
		z = _z;
	}

	public void copy(final Vec3 other)
	{
		set(other.x, other.y, other.z);
	}

	public void add(final float _x, final float _y, final float _z)
	{
		x += _x;
		y += _y;
		z += _z;
	}
}
