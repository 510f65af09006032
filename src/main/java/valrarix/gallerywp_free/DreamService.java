package valrarix.gallerywp_free;

public class DreamService extends valrarix._engine30.BaseDreamService {
	
	/**
	 * Return the wallpaper renderer that will be used by the dream.
	 */
	@Override
	protected valrarix._engine30.BaseRenderer createRenderer()
	{
		// The dream reuses the wallpaper renderer.
		return new WallpaperRenderer(valrarix._engine30.EngineContext.get());
	}
}
