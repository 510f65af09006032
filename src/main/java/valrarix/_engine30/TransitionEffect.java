package valrarix._engine30;

/**
 * The timing of a shader transition: once prepared and started it runs its progress from 0 to 1
 * over its duration (and again from 0 when it repeats), reading the source image from sourceUnit
 * and the target from the next unit. The shader it times is the caller's (the id is the
 * shader's, kept by the caller).
 */
public class TransitionEffect
{
	private final int sourceUnit;
	private final float duration;
	private final boolean repeat;
	private float elapsed = 0.0f;
	private boolean prepared = false;
	private boolean running = false;

	public TransitionEffect(final int _sourceUnit, final int _shaderId, final float _duration, final boolean _repeat)
	{
		sourceUnit = _sourceUnit;
		duration = _duration;
		repeat = _repeat;
	}

	public void reset()
	{
		elapsed = 0.0f;
		prepared = false;
		running = false;
	}

	public void prepare()
	{
		prepared = true;
	}

	public void start()
	{
		// Without prepare it stays stopped; after reset, prepare is needed again.
		running = prepared;
	}

	public void update(final float dt)
	{
		if (!running) return;
		elapsed += dt;
		if (elapsed >= duration)
		{
			// Wrapping keeps the overshoot: with duration 2, elapsed 2.5 becomes 0.5. A zero
			// duration stops instead of taking % 0.
			if (repeat && duration > 0.0f) elapsed %= duration;
			else
			{
				elapsed = duration;
				running = false;
			}
		}
	}

	public float getDuration()
	{
		return duration;
	}

	public int getSourceUnit()
	{
		return sourceUnit;
	}

	public int getTargetUnit()
	{
		// The target is always the next unit, so that unit must be kept free.
		return sourceUnit + 1;
	}

	public float getProgress()
	{
		// A zero duration reports 1 at once.
		return duration > 0.0f ? elapsed / duration : 1.0f;
	}
}
