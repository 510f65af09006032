package valrarix._engine30;

/**
 * Turns an image URL into the URL of its full-size form; subclasses hold the rule of one service.
 */
public abstract class UrlResolver
{
	protected abstract String resolveFullSizeUrl(String baseUrl);

	public static String resolve(String url, UrlResolver resolver)
	{
		// Throws NullPointerException when resolver is null.
		return resolver.resolveFullSizeUrl(url);
	}
}
