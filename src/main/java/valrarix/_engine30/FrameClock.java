package valrarix._engine30;

import android.os.SystemClock;

/**
 * Frame timer: tick() once per frame; delta is the seconds since the previous tick (0 on the
 * first, at most MAX_STEP so a long pause does not jump the animation) and time their sum.
 */
public class FrameClock
{
	public static final float MAX_STEP = 0.25f;

	public float time = 0.0f;
	public float delta = 0.0f;
	private long last = -1;

	public void tick()
	{
		long now = SystemClock.uptimeMillis();
		// Example: ticks at 1000 ms and 1033 ms give delta 0.033; after a 2 s pause delta is 0.25.
		delta = last < 0 ? 0.0f : Math.min((now - last) / 1000.0f, MAX_STEP);
		last = now;
		time += delta;
	}
}
