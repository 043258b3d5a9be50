/*
 * Loads resources once per URI, keeps them behind soft references and caches their bytes in
 * private files. requestResource holds the resources lock while it finds or creates a
 * ResourceTracker and tries the cached file through the ResourceType. If that fails, it starts a
 * LoaderTask thread, which calls loadReliably with an output stream on the cache file. The task
 * retries every second on ordinary failure and stops on UnretryableLoadException. Trackers tell
 * their listeners about success or failure, and getResource wraps all of this in a blocking wait.
 */
package com.belsalin.home.res;

import android.content.Context;

import com.belsalin.home.Slog;
import com.belsalin.home.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * RemoteResourceCacher asynchronously loads resources in a
 * background thread.
 * <p>On first use of any uri, the resource will be locally cached, for subsequent retrievals
 * allowing quick reload of the resource assuming Java/Android hasn't cleared the SoftReference
 * of the resource from memory, if so, we'll retrieve from disk.
 */
public class RemoteResourceCacher {

    /**
     * Sentinel put in getResource's result slot, so a finished load that produced null can be told
     * apart from one still pending.
     */
    private static final Object meansNull = new Object();

    public static final String URI_SH_PREFIX = "uri://com.belsalin.internal/";
    public static final String URI_WALLPAPER = URI_SH_PREFIX + "wallpaper/";
    public static final String URI_APPICON = URI_SH_PREFIX + "appicon/";

    private final String LK = "RRC";

    /**
     * Thrown by a loader when retrying cannot help. LoaderTask then deletes the partial file,
     * calls failLoad and ends, instead of sleeping and trying again.
     */
    public static class UnretryableLoadException extends Exception {

        public UnretryableLoadException() {
            super();
        }

        public UnretryableLoadException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public UnretryableLoadException(String detailMessage) {
            super(detailMessage);
        }

        public UnretryableLoadException(Throwable throwable) {
            super(throwable);
        }

    }


    private final Context context;
    /**
     * One tracker per URI. This map is also the lock for every lookup and change, which is why
     * getResourceListLock hands it out.
     */
    private final Map<String, ResourceTracker> resources = new HashMap<String, ResourceTracker>();

    public RemoteResourceCacher(Context context) {
        this.context = context;
    }

    /**
     * Drops trackers whose resource was collected or never arrived and that no listener waits on.
     * A later request for the URI then builds a new tracker and tries the cached file first.
     */
    public void cleanup() {
        synchronized (resources) {
            List<String> removeList = new ArrayList<String>();
            for (ResourceTracker rt : resources.values()) {
                if (rt.getResource() == null && (rt.listeners == null || rt.listeners.size() == 0)) {
                    removeList.add(rt.getUri());
                }
            }
            for (String key : removeList) {
                resources.remove(key);
            }
        }
    }

    public int getResourcesTrackedCount() {
        synchronized (resources) {
            return resources.size();
        }
    }

    public int getResourcesLoadedCount() {
        synchronized (resources) {
            int loaded = 0;
            for (ResourceTracker rt : resources.values()) {
                if (rt.getResource() != null) {
                    loaded++;
                }
            }
            return loaded;
        }
    }

    public void logStats() {
        synchronized (resources) {
            int count = resources.size();
            int empty = 0;
            for (ResourceTracker rt : resources.values()) {
                if (rt.getResource() == null) {
                    empty++;
                }
            }
            Slog.i("RemoteResourceCacher.logStats", "count=" + count + "; empty=" + empty);
        }
    }

    /**
     * Blocks the calling thread until the load succeeds or fails, returning null for a failure, a
     * null resource or an interrupt. If the resource is already in memory, addListener calls
     * loaded on this thread before the wait begins, so the loop ends at once.
     */
    public <T> T getResource(final String uri, final ResourceType<T> loader) {
        final Object result[] = new Object[1];
        requestResource(uri, loader, new ResourceLoadedListener<T>() {

            @Override
            public boolean loadFailed(UnretryableLoadException e) {
                result[0] = meansNull;
                synchronized (result) {
                    result.notifyAll();
                    return true;
                }
            }

            @Override
            public boolean loaded(T resource) {
                synchronized (result) {
                    result[0] = resource;
                    if (resource == null) {
                        result[0] = meansNull;
                    }
                    result.notifyAll();
                    return true;
                }
            }

        });
        synchronized (result) {
            // The wait wakes every 10 seconds only to log; it keeps waiting until a callback fills
            // the slot.
            while (result[0] == null) {
                try {
                    result.wait(10000); // wait up to 10 seconds
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before giving up, so callers further up can
                    // still see it.
                    Thread.currentThread().interrupt();
                    return null;
                }
                if (result[0] == null) {
                    Slog.d(LK, "Waiting for resource:" + uri);
                }
            }
        }
        return (result[0] == meansNull ? null : (T) result[0]);
    }

    /**
     * Holds the resources lock across tryLoadLocally, so a disk read for a new URI delays every
     * other request. A known tracker whose soft reference was cleared gets a new load; reload does
     * nothing if a task is already running.
     */
    public <T> void requestResource(final String uri, final ResourceType<T> loader, final ResourceLoadedListener<T> listener) {
        @SuppressWarnings("unchecked")
        ResourceTracker<T> tracker;
        boolean reloadTracker = false;
        synchronized (resources) {
            tracker = resources.get(uri);
            if (tracker != null) {
                T resource = tracker.getResource();
                tracker.addListener(listener); // will immediately notify if
                // resource is already
                // loaded
                if (resource != null) {
                    Slog.d(LK, "Already had resource, only adding listener:" + uri);
                } else {
                    Slog.d(LK, "Reloading collected resource:" + uri);
                    reloadTracker = true;
                }
            } else {
                tracker = new ResourceTracker(loader, uri);
                // The listener is added before the local load, so loadedLocally can notify it
                // right away.
                tracker.addListener(listener);
                resources.put(uri, tracker);
                T resource = tryLoadLocally(uri, loader);
                if (resource != null) {
                    Slog.d(LK, "Loaded from local cache:" + uri);
                    tracker.loadedLocally(resource);
                } else {
                    Slog.d(LK, "Spooling up resourceClass for:" + uri);
                    reloadTracker = true;
                }
            }
            if (reloadTracker) {
                tracker.reload();
            }
        }
    }

    /**
     * Returns null both when no cache file exists and on any other error, which makes
     * requestResource fall back to a full load.
     */
    public <T> T tryLoadLocally(String uri, ResourceType<T> rc) {
        try {
            return loadLocally(uri, rc);
        } catch (FileNotFoundException e) {
            Slog.d(LK, "Local file not found: " + uri);
        } catch (Throwable t) {
            Slog.e(LK, "Couldn't load locally: " + uri, t);
        }
        return null;
    }

    public <T> T loadLocally(String uri, ResourceType<T> rc) throws Exception {
        // Cache file names come from Util.getSafeFilename(uri). LoaderTask and invalidate use the
        // same mapping, so all three touch the same file.
        String file = Util.getSafeFilename(uri);
        FileInputStream is = context.openFileInput(file);
        try {
            return rc.loadLocally(context, is);
        } finally {
            if (is != null)
                is.close();
        }
    }

    /**
     * Deletes every private file ending in Util.CACHE_SUFFIX; trackers and resources held in
     * memory are left as they are.
     */
    public void clearCaches() {
        String files[] = context.fileList();
        for (String file : files) {
            if (file.endsWith(Util.CACHE_SUFFIX)) {
                Slog.d("clearCaches", "Delete:" + file);
                context.deleteFile(file);
            }
        }
    }

    /**
     * Clears the resource held in memory and deletes the cache file, so the next requestResource
     * for this URI reloads from the source. Listeners are not told, and the tracker stays in the
     * map.
     */
    public void invalidate(String uri) {
        synchronized (resources) {
            String file = Util.getSafeFilename(uri);
            ResourceTracker t = resources.get(uri);
            if (t != null) {
                Slog.d(LK, "invalidate:" + uri);
                t.invalidate();
                // The file is deleted while holding the tracker's monitor, so the deletion cannot
                // interleave with that tracker's synchronized methods, such as loaded.
                synchronized (t) {
                    context.deleteFile(file);
                }
            } else {
                context.deleteFile(file);
            }
        }
    }

    /**
     * Per-URI state: a soft reference to the resource, the pending listeners and the running
     * LoaderTask, if any. Its synchronized methods all share the tracker's monitor.
     */
    public class ResourceTracker<T> {

        /**
         * Non-null while a thread is loading; reload checks it, so at most one loader thread runs
         * per tracker.
         */
        private LoaderTask<T> loaderTask = null;
        private SoftReference<T> resourceRef = new SoftReference<T>(null);
        /**
         * Created on the first addListener that keeps a listener, and set back to null once
         * loadedLocally has removed every listener.
         */
        private List<ResourceLoadedListener<T>> listeners = null;
        private ResourceType<T> resourceClass;
        private final String uri;

        public ResourceTracker(ResourceType<T> loader, String uri) {
            resourceClass = loader;
            this.uri = uri;
        }

        /**
         * Starts a new thread named after the URI. The field is cleared by endLoad after a
         * success, or by failLoad after an unretryable error.
         */
        public synchronized void reload() {
            if (loaderTask == null) {
                Slog.d(LK, "Starting thread to load resource:" + uri);
                loaderTask = new LoaderTask<T>(this);
                Thread t = new Thread(loaderTask);
                t.setName("LoaderTask:" + getUri());
                t.start();
            } else {
                Slog.d(LK, "Thread already started to load resource, doing nothing:" + uri);
            }

        }

        public synchronized void endLoad() {
            loaderTask = null;
        }

        /**
         * Listeners that return true from loadFailed are removed; the rest stay to hear about a
         * later load.
         */
        public synchronized void failLoad(UnretryableLoadException u) {
            loaderTask = null;
            Slog.d(LK, "failLoad:" + uri);
            Iterator<ResourceLoadedListener<T>> it = listeners.iterator();
            while (it.hasNext()) {
                ResourceLoadedListener<T> r = it.next();
                if (r.loadFailed(u)) {
                    it.remove();
                    Slog.d(LK, "failLoad:removed listener that does not want updates");
                }
            }
        }

        public String getUri() {
            return uri;
        }

        public synchronized void loaded(T resource) {
            Slog.d(LK, "loaded:" + uri);
            loadedLocally(resource);
        }

        /**
         * Replaces the soft reference before notifying, so a listener that calls getResource sees
         * the new value. Each listener that returns true is removed during the iteration.
         */
        public synchronized void loadedLocally(T resource) {
            Slog.d(LK, "loadedLocally:" + uri);
            this.resourceRef = new SoftReference<T>(resource);
            if (listeners != null) {
                Iterator<ResourceLoadedListener<T>> it = listeners.iterator();
                while (it.hasNext()) {
                    ResourceLoadedListener<T> r = it.next();
                    if (r.loaded(resource)) {
                        it.remove();
                        Slog.d(LK, "loadedLocally:removed listener that does not want updates");
                    }
                }
                if (listeners.size() == 0) {
                    Slog.d(LK, "loadedLocally:no more listeners, removing list");
                    listeners = null;
                }
            }
        }

        /**
         * When the resource is still held, the listener hears about it at once on the calling
         * thread. It is kept only if it asks for more updates or nothing is loaded yet.
         */
        public synchronized void addListener(ResourceLoadedListener<T> listener) {
            T resource = resourceRef.get();
            if (resource != null) {
                if (listener.loaded(resource)) // return value true if the
                // listener does NOT need any
                // further updates
                {
                    return; // if false return value, listener is added below so
                }
                // it can be updated later on
            }

            if (listeners == null) {
                listeners = new ArrayList<ResourceLoadedListener<T>>();
            }
            listeners.add(listener);
        }

        public synchronized T getResource() {
            return resourceRef.get();
        }

        /**
         * The tracker stays usable, and getResource returns null until the next load completes.
         */
        public synchronized void invalidate() {
            resourceRef = new SoftReference<T>(null);
        }

    }

    // Lock object guarding the tracked resources.
    public Object getResourceListLock() {
        return resources;
    }

    /**
     * Runs on its own thread and loads one tracker's resource until it succeeds or gets an
     * UnretryableLoadException.
     */
    private class LoaderTask<T> implements Runnable {

        private final ResourceTracker<T> tracker;

        public LoaderTask(ResourceTracker<T> tracker) {
            this.tracker = tracker;
        }

        public void run() {
            while (true) {
                boolean failed = false;
                String file = Util.getSafeFilename(tracker.uri);
                try {
                    Slog.d(LK, "About to load:" + tracker.uri);
                    // Opening in MODE_PRIVATE truncates any earlier file, so each retry starts the
                    // cache file over.
                    FileOutputStream os = context.openFileOutput(file, Context.MODE_PRIVATE);
                    T resource;
                    try {
                        resource = tracker.resourceClass.loadReliably(context, tracker, os);
                    } finally {
                        os.close();
                    }
                    // Listeners are notified only after the output stream has been closed, so the
                    // cache file is complete by then.
                    tracker.loaded(resource);
                } catch (UnretryableLoadException u) {
                    Slog.e(LK, "Loading threw un retryable exception, aborting load, not retrying:" + tracker.uri, u);
                    failed = false;
                    tracker.failLoad(u);
                    // The partial cache file is removed so that a later tryLoadLocally does not
                    // read it. failLoad has already cleared loaderTask, so endLoad is skipped.
                    context.deleteFile(file);
                    return;
                } catch (Throwable t) {
                    Slog.e(LK, "Loading threw exception, scheduling retry:" + tracker.uri, t);
                    failed = true;
                    // Any other error deletes the partial file and loops again after a one-second
                    // sleep. An interrupt during the sleep is ignored, so the retries go on.
                    context.deleteFile(file);
                }
                if (failed) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                } else {
                    break;
                }
            }
            Slog.d(LK, "LoaderTask done:" + tracker.uri);
            // Clears loaderTask so that a later reload, for example after invalidate, can start a
            // new thread.
            tracker.endLoad();
        }
    }

}
