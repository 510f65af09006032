package valrarix.gallerywp_free;

import android.app.WallpaperManager;
import android.os.Bundle;

import valrarix._engine30.BaseWallpaperService;

/**
 * The wallpaper's engine: draws the service's renderer; a tap on the wallpaper opens the image
 * popup.
 */
final class WallpaperEngine extends BaseWallpaperService.BaseEngine {
	private final WallpaperService service;

	WallpaperEngine(WallpaperService service) {
		// BaseEngine is an inner class of BaseWallpaperService, so its constructor needs the
		// service as enclosing instance.
		service.super();
		this.service = service;
	}

	@Override
	public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
		if (WallpaperManager.COMMAND_TAP.equals(action)) {
			service.showImagePopup();
		}
		// Taps also go on to the base engine.
		return super.onCommand(action, x, y, z, extras, resultRequested);
	}
}
