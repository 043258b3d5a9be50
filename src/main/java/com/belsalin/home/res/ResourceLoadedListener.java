/*
 * Callback for one resource load; returning true removes the listener.
 */
package com.belsalin.home.res;

public interface ResourceLoadedListener<T> {

	public boolean loaded(T resource);

	public boolean loadFailed(RemoteResourceCacher.UnretryableLoadException e);
}
