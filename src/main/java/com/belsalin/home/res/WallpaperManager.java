/*
 * Caches the system wallpaper as a Bitmap behind a soft reference, so the garbage collector may
 * drop it under memory pressure and the next request rebuilds it from the context's wallpaper
 * drawable. Both methods are synchronized on the class, so reading and replacing the shared
 * reference cannot interleave. markWallpaperInvalid recycles the held bitmap and installs an empty
 * reference, which forces the following getWallpaperBitmap call to load again.
 */
package com.belsalin.home.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.belsalin.home.Slog;

import java.lang.ref.SoftReference;

public class WallpaperManager {
    /**
     * Starts empty, so the first getWallpaperBitmap call always loads.
     */
    private static SoftReference<Bitmap> wallpaper = new SoftReference<Bitmap>(null);

    /**
     * The source of truth... returns the actual wallpaper bitmap in memory.
     */
    public static synchronized Bitmap getWallpaperBitmap(Context context) {
        Bitmap b = wallpaper.get();
        // Null covers three cases: never loaded, reclaimed by the collector, or emptied by
        // markWallpaperInvalid.
        if (b == null) {
            Drawable wallpaperDrawable = context.getWallpaper();
            if (wallpaperDrawable instanceof BitmapDrawable) {
                Slog.d("WallpaperManager", "Wallpaper is BitmapDrawable");
                BitmapDrawable bd = (BitmapDrawable) wallpaperDrawable;
                b = bd.getBitmap();
            } else {
                Slog.d("WallpaperManager", "Wallpaper is not BitmapDrawable");
                // A drawable that is not a BitmapDrawable is drawn at its intrinsic size into a
                // new RGB_565 bitmap, which has no alpha channel.
                Bitmap.Config c = Bitmap.Config.RGB_565;
                Bitmap mWallpaper = Bitmap.createBitmap(wallpaperDrawable.getIntrinsicWidth(),
                        wallpaperDrawable.getIntrinsicHeight(), c);
                Canvas wallpaperCanvas = new Canvas();
                wallpaperCanvas.setBitmap(mWallpaper);
                wallpaperDrawable.setBounds(0, 0, mWallpaper.getWidth(), mWallpaper.getHeight());
                wallpaperDrawable.draw(wallpaperCanvas);
                b = mWallpaper;
            }
            wallpaper = new SoftReference<Bitmap>(b);
        }
        return b;
    }

    public static synchronized void markWallpaperInvalid() {
        Bitmap b = wallpaper.get();
        if (b != null) {
            // Recycling frees the pixels at once, so a bitmap returned earlier can no longer be
            // drawn; in the BitmapDrawable case this is the drawable's own bitmap.
            b.recycle();
            wallpaper.clear();
        }
        // Replaced even when already empty, so the next get starts from a clean reference.
        wallpaper = new SoftReference<Bitmap>(null);
    }
}
