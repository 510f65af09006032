package valrarix._engine30;

import android.content.Context;

/**
 * Strings and string arrays of the running app, by id or by resource name, read through
 * EngineContext.
 */
public class ResourceHelper
{
	public static String getString(int id)
	{
		// Throws Resources.NotFoundException when no string has this id.
		return EngineContext.get().getString(id);
	}

	public static String getString(String name)
	{
		return getString(getId(name, "string"));
	}

	public static String[] getStringArray(String name)
	{
		return EngineContext.get().getResources().getStringArray(getId(name, "array"));
	}

	private static int getId(String name, String type)
	{
		Context context = EngineContext.get();
		// Returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
