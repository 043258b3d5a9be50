/*
 * Base for managers that persist their data (read, write, purge), run (start, stop) and report
 * load progress to one optional ResourceWatcherListener. Subclasses call resourceStarted when a
 * load begins and resourceLoaded when it ends; both do nothing when no listener is set.
 */
package com.belsalin.home.res;

import com.belsalin.home.Slog;

import java.io.IOException;

public abstract class CacheableManager {

    private ResourceWatcherListener resourceLoadedListener = null;

    /**
     * Passes dirtyCycle through unchanged as the listener's second argument.
     */
    protected void resourceLoaded(boolean dirtyCycle) {
        Slog.d("CacheableManager.resourceLoaded", "enter");
        if (resourceLoadedListener != null) {
            resourceLoadedListener.loaded(this, dirtyCycle);
        }
        Slog.d("CacheableManager.resourceLoaded", "exit");
    }

    protected void resourceStarted() {
        Slog.d("CacheableManager.resourceStarted", "enter");
        if (resourceLoadedListener != null) {
            resourceLoadedListener.startingLoad(this);
        }
        Slog.d("CacheableManager.resourceStarted", "exit");
    }


    public abstract void read() throws IOException;

    public abstract void write() throws IOException;

    public abstract void purge() throws IOException;

    public abstract void start();

    public abstract void stop();

    /**
     * @return the resourceLoadedListener
     */
    public ResourceWatcherListener getResourceLoadedListener() {
        return resourceLoadedListener;
    }

    /**
     * @param resourceLoadedListener the resourceLoadedListener to set
     */
    public void setResourceLoadedListener(ResourceWatcherListener resourceLoadedListener) {
        // Only one listener is kept: setting another replaces it, and null turns the notices off.
        this.resourceLoadedListener = resourceLoadedListener;
    }

}
