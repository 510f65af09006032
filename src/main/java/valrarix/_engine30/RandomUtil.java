package valrarix._engine30;

import java.util.Random;

public class RandomUtil
{
	private static final Random random = new Random();

	/**
	 * A whole number from min up to but excluding max, so it can index a list of max - min items.
	 */
	public static int randomInt(final int min, final int max)
	{
		// max must exceed min; nextInt throws IllegalArgumentException when max - min is not
		// positive.
		return min + random.nextInt(max - min);
	}

	public static float randomFloat(final float min, final float max)
	{
		// Lies in [min, max), as nextFloat is below 1.
		return min + random.nextFloat() * (max - min);
	}

	public static boolean randomBoolean()
	{
		return random.nextBoolean();
	}
}
