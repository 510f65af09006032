package valrarix.gallerywp_free;

import java.util.List;

public class DreamService extends valrarix._engine30.BaseDreamService implements PathsListener {
	
	// Supplies the picked device images, as for the wallpaper
	private ImageSelectionManager selectionManager;
	
	/**
	 * Return the wallpaper renderer that will be used by the dream.
	 */
	@Override
	protected valrarix._engine30.BaseRenderer createRenderer()
	{
		// The dream reuses the wallpaper renderer.
		return new WallpaperRenderer(valrarix._engine30.EngineContext.get());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		selectionManager = new ImageSelectionManager(this, this);
		selectionManager.requestReload(true);
	}
	
	@Override
	public void onPathsReady(List<String> paths) {
		((WallpaperRenderer) renderer).setExternalImages(paths);
	}
	
	@Override
	public void onDestroy() {
		selectionManager.stop();
		super.onDestroy();
	}
}
