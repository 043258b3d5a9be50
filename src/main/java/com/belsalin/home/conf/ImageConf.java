/*
 * Chooses where an image comes from (an image on the device, a download, or the current wallpaper,
 * which is the default) and returns it as a Bitmap. Any Throwable while loading is logged and
 * turned into null, so callers must handle null. getBitmap does not read localImageDeprecated,
 * stored under the key localImage.
 */
package com.belsalin.home.conf;

import android.graphics.Bitmap;

import com.belsalin.home.Slog;
import com.belsalin.home.res.WallpaperManager;

public class ImageConf extends CompositeConfigurable {
	
	public final ImageTypeConf imageType = new ImageTypeConf(this, "imageType");
	
	public final LocalImageConf localImageDeprecated = new LocalImageConf(this, "localImage");

	public final LocalImageConf2 localImage = new LocalImageConf2(this, "localImage2");
	
	
	public final InternetImageConf internetImage = new InternetImageConf(this, "internetImage");

	public ImageConf(ConfigurableContainer block, String key) {
		super(block, key);
		imageType.set(ImageTypeConf.ImageTypeEnum.WALLPAPER);
	}
	
	public Bitmap getBitmap() {
		try {
			switch(imageType.get()) {
			case DEVICE: return localImage.getBitmap();
			case INTERNET: return internetImage.getBitmap();
			case WALLPAPER: return WallpaperManager.getWallpaperBitmap(getContext());
			}
		} catch(Throwable t) {
			Slog.e("ImageConf.getBitmap", "Got error during getBitmap", t);
		}
		return null;
	}
}
