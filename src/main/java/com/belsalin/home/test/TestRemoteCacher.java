/*
 * Stress tests for RemoteResourceCacher that use a synthetic resource whose bytes are derived from
 * its URI, so any loaded copy can be checked byte for byte. TestLoader seeds each resource from
 * the URI's hash and writes the seed and bytes to the cache stream, loadLocally reads them back,
 * and ValidateLoaded fails on any mismatch. testAll runs the concurrent, listener and high-volume
 * scenarios in that order and then clears the caches. The concurrent and listener tests finish
 * with ensureEmpty, which forces collection and requires the cacher to hold nothing.
 */
package com.belsalin.home.test;

import android.content.Context;

import com.belsalin.home.Slog;
import com.belsalin.home.res.RemoteResourceCacher;
import com.belsalin.home.res.ResourceLoadedListener;
import com.belsalin.home.res.ResourceType;

import dalvik.system.VMRuntime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TestRemoteCacher extends TestBase {
    RemoteResourceCacher rrc;

    public TestRemoteCacher(RemoteResourceCacher rrc) {
        this.rrc = rrc;
    }

    public void testAll() {
        try {
            testConcurrent();
            testListeners();
            testHighVolume();
        } catch (Throwable t) {
            Slog.e("TestRemoteCacher", "Got Throwable", t);
            
        }

        rrc.clearCaches();
    }

    public void testHighVolume() {
        rrc.clearCaches();

        // Each of the 1000 URIs is distinct and stats are logged every 100 requests; the only
        // check is the validation done by the listener.
        for (int i = 0; i < 1000; i++) {
            if (i % 100 == 0) {
                Slog.i("TestRemoteCacher", "testHighVolume:" + i);
                rrc.logStats();
            }
            String uri = "test://resource/" + i;
            rrc.requestResource(uri, new TestLoader(), new ValidateLoaded());
        }

        rrc.clearCaches();
    }

    public void testConcurrent() {
        rrc.clearCaches();
        final int resourceCount = 10;

        List<Thread> allThreads = new ArrayList<Thread>();
        // Ten URIs times ten threads times ten requests each gives 1000 requests, 100 per URI,
        // with all 100 threads started before any is joined.
        for (int i = 0; i < resourceCount; i++) {
            final int fi = i;
            final String uri = "test://resource/" + i;
            Thread[] threads = new Thread[10];
            for (int j = 0; j < threads.length; j++) {
                final int fj = j;
                threads[j] = new Thread("TestConcurrentResource-" + i + "-" + j) {
                    public void run() {
                        for (int k = 0; k < 10; k++) {
                            Slog.d("TestRemoteCacher", "testConcurrent:" + fi + "," + fj + "," + k);
                            rrc.requestResource(uri, new TestLoader(), new ValidateLoaded());
                        }
                    }
                };
                allThreads.add(threads[j]);
                threads[j].start();
            }
        }
        waitForCompletion(allThreads);
        int resources = rrc.getResourcesTrackedCount();
        // A URI must be tracked once however many threads ask for it, so the tracked count must
        // equal 10; both ints are autoboxed and compared by value.
        assertEquals(resources, resourceCount);

        ensureEmpty();
    }

    /**
     * Polls once a second until no thread is alive; an interrupt is printed and polling continues.
     */
    private void waitForCompletion(List<Thread> threads) {
        boolean alive = true;
        while (alive) {
            alive = false;
            int aliveCount = 0;
            for (Thread thread : threads) {
                if (thread.isAlive()) {
                    alive = true;
                    aliveCount++;
                }
            }
            if (!alive) {
                return;
            } else {
                Slog.d("TestRemoteCacher", "waitForCompletion:waiting for threads to die:" + aliveCount + "/" + threads.size() + " alive");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void testListeners() {
        rrc.clearCaches();

        for (int i = 0; i < 100; i++) {
            // Since i runs from 0 to 99, i % 100 == 0 only at i == 0, so stats are logged once.
            if (i % 100 == 0) {
                Slog.e("TestRemoteCacher", "testListeners:" + i);
                rrc.logStats();
            }

            String uri = "test://resource/" + i;

            // Ten requests for the same URI put several listeners on one resource.
            for (int j = 0; j < 10; j++) {
                rrc.requestResource(uri, new TestLoader(), new ValidateLoaded());
            }
        }

        ensureEmpty();
    }

    /**
     * Drops soft references and runs cleanup, then sleeps 10 s, collects again and cleans up a
     * second time, and fails if anything is still loaded or tracked. All of this runs while
     * holding the resource list lock, so other users of that lock wait through the sleep.
     */
    private void ensureEmpty() {
        // get rid of any SoftReferences
        VMRuntime.getRuntime().gcSoftReferences();
        VMRuntime.getRuntime().gcSoftReferences();
        VMRuntime.getRuntime().gcSoftReferences();

        synchronized (rrc.getResourceListLock()) {
            rrc.cleanup();

            try {
                Thread.sleep(10000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            System.gc();
            System.gc();
            VMRuntime.getRuntime().gcSoftReferences();
            VMRuntime.getRuntime().gcSoftReferences();
            VMRuntime.getRuntime().gcSoftReferences();
            rrc.cleanup();

            if (rrc.getResourcesLoadedCount() > 0 || rrc.getResourcesTrackedCount() > 0) {
                fail("Lingering resources after cleanup:" + rrc.getResourcesLoadedCount() + "," + rrc.getResourcesTrackedCount());
            }
        }
    }

    public static class TestResource implements Serializable {
        public TestResource() {
            super();
        }

        public TestResource(int seed) {
            this.seed = seed;
        }

        /**
         * Generated sizes fall in the range 1000 to 10999 bytes.
         */
        public static final int SIZERANGE = 10000;
        public static final int SIZEMIN = 1000;

        byte[] data = null;
        int seed = 0;

        /**
         * java.util.Random is deterministic for a given seed, so the same seed always yields the
         * same size and bytes.
         */
        void generate() {

            Random r = new Random(seed);
            int size = r.nextInt(SIZERANGE) + SIZEMIN;
            data = new byte[size];
            r.nextBytes(data);

        }

        boolean isValid() {
            // A seed of 0 counts as unset, which is why TestLoader maps a zero hash to 1.
            if (data == null || seed == 0) {
                return false;
            }
            Random r = new Random(seed);
            int size = r.nextInt(SIZERANGE) + SIZEMIN;
            // The length is checked first, then the expected bytes are regenerated from the seed
            // and compared one by one.
            if (size != data.length)
                return false;
            byte[] expected = new byte[size];
            r.nextBytes(expected);
            for (int j = 0; j < size; j++) {

                if (expected[j] != data[j]) {
                    return false;
                }
            }
            return true;
        }
    }

    public class ValidateLoaded implements ResourceLoadedListener<TestResource> {

        public boolean loaded(TestResource resource) {
            // The failure is thrown as a RuntimeException from inside the cacher's callback.
            if (!resource.isValid()) {
                fail("Invalid Resource");
            }
            return true;
        }

        public boolean loadFailed(RemoteResourceCacher.UnretryableLoadException e) {
            // Load failures are accepted without any check.
            return true;
        }
    }

    public class TestLoader implements ResourceType<TestResource> {
        public TestResource loadReliably(Context context, RemoteResourceCacher.ResourceTracker<TestResource> tracker, OutputStream os) throws Exception {
            String uri = tracker.getUri();
            // The seed depends only on the URI string, so every request for one URI produces
            // identical data.
            int seed = uri.hashCode();
            if (seed == 0) {
                seed = 1;
            }

            TestResource resource = new TestResource(seed);
            resource.generate();

            // The seed and these bytes are what loadLocally later reads back.
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(seed);
            dos.write(resource.data);

            return resource;
        }

        public TestResource loadLocally(Context context, InputStream is) throws Exception {
            // The buffer is sized from available() after the seed, and the loop stops early at end
            // of stream.
            int seed = new DataInputStream(is).readInt();
            // If available() reports fewer bytes than were written, data comes out shorter and
            // isValid rejects it on length; a short read leaves the tail of b as zeros.
            int size = is.available();
            byte[] b = new byte[size];
            for (int i = 0; i < size;) {
                int r = is.read(b, i, size - i);
                if (r < 0) {
                    break;
                }
                i += r;
            }

            TestResource tr = new TestResource(seed);
            tr.data = b;
            return tr;
        }
    }
}
