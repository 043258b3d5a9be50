/*
 * Loader for one resource kind: loadReliably fetches the resource and fills the cache file, and
 * loadLocally rebuilds it from that file.
 */
package com.belsalin.home.res;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public interface ResourceType<T> {

	// loadReliably must load reliably (i.e. don't give up) and write its return value to output
	// it may be called many times
	public T loadReliably(Context context, RemoteResourceCacher.ResourceTracker<T> tracker, OutputStream output) throws Exception;
	public T loadLocally(Context context, InputStream cache) throws Exception;

}
