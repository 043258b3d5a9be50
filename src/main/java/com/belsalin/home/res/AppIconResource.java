/*
 * Turns an app-icon URI of the form URI_APPICON + "package/id" into a bitmap. It draws that
 * package's drawable, or the default activity icon when the id is 0 or resolves to nothing, at its
 * intrinsic size. The result is written as PNG to the store stream and returned. A URI with the
 * wrong prefix, no slash or a non-numeric id raises UnretryableLoadException.
 */
package com.belsalin.home.res;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.belsalin.home.Util;

import java.io.OutputStream;

public class AppIconResource extends BitmapResource {
	
	/**
	 * For package "p" and id 7 the result is URI_APPICON + "p/7", which loadReliably splits back
	 * at the first slash.
	 */
	public static String getUri(String pak, int id) {
		return RemoteResourceCacher.URI_APPICON + pak + "/" + id;
	}
	
	@Override
	public Bitmap loadReliably(Context context, RemoteResourceCacher.ResourceTracker<Bitmap> tracker,
			OutputStream _tostore) throws Exception {
		
		String uri = tracker.getUri();
		if (!uri.startsWith(RemoteResourceCacher.URI_APPICON)) throw new RemoteResourceCacher.UnretryableLoadException("Wrong uri prefix:" + uri);
		String spec = uri.substring(RemoteResourceCacher.URI_APPICON.length());
		// The package ends at the first slash, and everything after it must parse as an int id.
		int pos = spec.indexOf('/');
		if (pos == -1) throw new RemoteResourceCacher.UnretryableLoadException("Missing icon id:" + uri);
		String pak = spec.substring(0, pos);
		String sid = spec.substring(pos+1);
		Integer id;
		try {
			id = Integer.parseInt(sid);
		} catch (Throwable t) {
			throw new RemoteResourceCacher.UnretryableLoadException("Probably parsing id:" + uri);
		}
		
		PackageManager pm = context.getPackageManager();
		// An id of 0 means no icon was given, so getDrawable is skipped and the default activity
		// icon is used.
		Drawable icon = id != 0 ? pm.getDrawable(pak, id, null) : null;
		if (id == 0 || icon == null) {
			icon = pm.getDefaultActivityIcon();
		}
		int iconWidth = icon.getIntrinsicWidth(); 
		int iconHeight = icon.getIntrinsicHeight(); 
		Bitmap iconThumb = Bitmap.createBitmap(
			iconWidth, iconHeight, Util.BITMAP
		);
		
		Canvas iconCanvas = new Canvas();
	    iconCanvas.setBitmap(iconThumb);
		icon.setBounds(0, 0, iconWidth, iconHeight);
		icon.draw(iconCanvas);
	    // PNG is lossless, so the quality value 100 does not change the output.
	    iconThumb.compress(Bitmap.CompressFormat.PNG, 100, _tostore);
	    
		return iconThumb;

	}
	
}
