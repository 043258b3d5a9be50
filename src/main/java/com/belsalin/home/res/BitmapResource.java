/*
 * Base class for bitmap resources: a stored copy is decoded with BitmapFactory, and subclasses
 * implement loadReliably to produce the bitmap and write its stored form.
 */
package com.belsalin.home.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class BitmapResource implements ResourceType<Bitmap> {

	@Override
	public Bitmap loadLocally(Context context, InputStream _fromstore) throws Exception {
		// BitmapFactory.decodeStream returns null when the stream cannot be decoded, so callers
		// can get null here.
		return BitmapFactory.decodeStream(_fromstore);
	}

	@Override
	public abstract Bitmap loadReliably(Context context, RemoteResourceCacher.ResourceTracker<Bitmap> tracker,
			OutputStream _tostore) throws Exception;

}
