/*
 * Downloads an image with HttpURLConnection and decodes it while an InputStreamSplitter copies the
 * same bytes to the given output stream. Failures the code judges permanent are wrapped in
 * RemoteResourceCacher.UnretryableLoadException; any other exception reaches the caller unchanged.
 */
package com.belsalin.home.res;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belsalin.home.InputStreamSplitter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches an image over HTTP. The bytes are copied to the store while they are decoded, so
 * BitmapResource.loadLocally reads them back on the next start.
 */
public class InternetBitmapResource extends BitmapResource {

	@Override
	public Bitmap loadReliably(Context context, RemoteResourceCacher.ResourceTracker<Bitmap> tracker,
			OutputStream _tostore) throws Exception {
		String uri = tracker.getUri();
		HttpURLConnection connection;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
		} catch (MalformedURLException e) {
			// Retrying the same address cannot succeed.
			throw new RemoteResourceCacher.UnretryableLoadException("Bad address:" + uri, e);
		}
		try {
			// getResponseCode sends the request; an IOException it throws is not wrapped.
			int code = connection.getResponseCode();
			// A server error may pass, a client error will not.
			if (code >= 400 && code < 500)
				throw new RemoteResourceCacher.UnretryableLoadException("HTTP " + code + ":" + uri);
			// decodeStream returns null when the bytes are not an image.
			Bitmap bitmap = BitmapFactory.decodeStream(new InputStreamSplitter(connection.getInputStream(), _tostore));
			if (bitmap == null)
				throw new RemoteResourceCacher.UnretryableLoadException("Not an image:" + uri);
			return bitmap;
		} catch (OutOfMemoryError oom) {
			// Running out of memory while decoding is turned into an unretryable exception instead
			// of rising as an Error.
			throw new RemoteResourceCacher.UnretryableLoadException(oom);
		} finally {
			// disconnect runs on every path, including the early throws above.
			connection.disconnect();
		}
	}

}
