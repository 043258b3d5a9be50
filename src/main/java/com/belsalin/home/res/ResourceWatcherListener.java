/*
 * Receives start and finish notices from a CacheableManager's loads.
 */
package com.belsalin.home.res;

public interface ResourceWatcherListener {

    public void loaded(CacheableManager resource, boolean firstLoad);

    public void startingLoad(CacheableManager resource);

}
