package com.lormevio.funds;

import com.lormevio.common.FileCache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FileCacheTest extends AppTestBase {
    private static final String FORTY = "0123456789012345678901234567890123456789";

    private static void put(FileCache cache, String key) throws InterruptedException {
        Thread.sleep(5);
        cache.putString(key, FORTY);
    }

    @Test
    public void theSizeLimitEvictsTheLeastRecentlyUsedEntryOnly() throws Exception {
        final FileCache cache = FileCache.getInstanceForDir(new File(RuntimeEnvironment.getApplication().getCacheDir(), "limited"),
                100, Integer.MAX_VALUE);
        // the cache counts the files already in its folder on a thread of its own
        Thread.sleep(300);
        // a cache that cannot free enough space loops: run it where the test can give up on it
        ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        worker.submit(() -> {
            // reading and removing keys that have no file leave nothing to evict
            cache.getString("missing");
            cache.remove("missing");
            put(cache, "a");
            put(cache, "b");
            // rewriting a key and removing one free their old size
            put(cache, "b");
            put(cache, "b");
            cache.remove("b");
            put(cache, "c");
            Thread.sleep(5);
            assertEquals(FORTY, cache.getString("a"));
            put(cache, "d");
            assertNull(cache.getString("c"));
            assertEquals(FORTY, cache.getString("a"));
            assertEquals(FORTY, cache.getString("d"));
            return null;
        }).get(10, TimeUnit.SECONDS);
    }
}
