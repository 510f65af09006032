package valrarix._engine30;

/**
 * A loaded image: its texture, the texture's size and the size of the picture it came from.
 */
public class ImageInfo
{
	/**
	 * contentWidth and contentHeight can differ from width and height: a 300 x 200 picture in a
	 * 512 x 256 texture gives getScale 2.0 and getContentScale 1.5.
	 */
	public final int texture;
	public final int width;
	public final int height;
	public final int contentWidth;
	public final int contentHeight;

	public ImageInfo(final int _texture, final int _width, final int _height, final int _contentWidth, final int _contentHeight)
	{
		texture = _texture;
		width = _width;
		height = _height;
		contentWidth = _contentWidth;
		contentHeight = _contentHeight;
	}

	/**
	 * Width over height of the texture; 0 when it has no height.
	 */
	public float getScale()
	{
		return height > 0 ? (float)width / height : 0.0f;
	}

	/**
	 * Width over height of the original picture; 0 when it has no height.
	 */
	public float getContentScale()
	{
		return contentHeight > 0 ? (float)contentWidth / contentHeight : 0.0f;
	}
}
