package valrarix._engine30;

import android.util.Log;

/**
 * The engine's one debug log, under the tag "Engine".
 */
public class EngineLog
{
	public static void debug(String message)
	{
		Log.d("Engine", message);
	}
}
