/*
 * Holds one static wallpaper bitmap that getDrawable copies and setBitmap replaces.
 */
package phone;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's wallpaper service, in place of Robolectric's own shadow, which fails on
 * SDK 35. It keeps the bitmap given to setBitmap, starting from a plain default wallpaper, and
 * announces each change as the phone does.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
	private static Bitmap wallpaper = defaultWallpaper();

	private static Bitmap defaultWallpaper() {
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff203050);
		return b;
	}

	@Implementation
	protected Drawable getDrawable() {
		// a copy, as the phone hands out, so that recycling it leaves the wallpaper intact
		return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper.copy(wallpaper.getConfig(), false));
	}

	@Implementation
	protected void setBitmap(Bitmap bitmap) {
		// Unlike Android, this never checks for the SET_WALLPAPER permission before changing the
		// wallpaper.
		wallpaper = bitmap;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
	}
}
