package valrarix._engine30;

import android.content.Context;

/**
 * The context the engine loads its resources, assets and files through; set by the service that
 * hosts the engine.
 */
public class EngineContext
{
	private static Context context = null;

	public static void set(final Context _context)
	{
		// The last caller wins, whether a dream, a wallpaper or a preference screen. It is null
		// until the first call.
		context = _context;
	}

	public static Context get()
	{
		return context;
	}
}
