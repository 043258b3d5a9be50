/*
 * Shared bitmap loaders, passed to RemoteResourceCacher as the ResourceType of each request.
 */
package com.belsalin.home.res;

import android.graphics.Bitmap;

public class ResourceTypes {

	public static final ResourceType<Bitmap> INTERNET_BITMAP = new InternetBitmapResource();
	public static final ResourceType<Bitmap> LOCAL_BITMAP = new LocalBitmapResource();
	public static final ResourceType<Bitmap> APPICON_BITMAP = new AppIconResource();
}
