/*
 * Treats null as empty and two nulls as equal, so callers need no null checks.
 */
package valrarix._engine30;

/**
 * Null-safe string checks.
 */
public class Utility
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean stringEquals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
