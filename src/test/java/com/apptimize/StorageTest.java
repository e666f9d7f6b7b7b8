package com.apptimize;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void explore() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        Context context = new android.content.ContextWrapper(app) {
            @Override public java.io.File getDatabasePath(String name) { return app.getDatabasePath(name.isEmpty() ? "blank" : name); }
            @Override public Context getApplicationContext() { return this; }
        };
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        CacheStore store = SqlCacheDatabase.getInstance(context, StoreType.PRIMARY, executor).getStore();
        try { store.openSession(); } catch (Throwable t) { System.out.println("plain open: " + t); }
        Thread.sleep(500);
        try {
            CacheSession s = store.openSession();
            System.out.println("session " + s.getClass());
            System.out.println("get " + s.get("k") + " state " + s.readState() + " count " + s.getQueuedCount());
            s.commit(); s.close();
        } catch (Throwable t) { System.out.println("session failed: " + t); }
        try {
            StorageEditor e = store.createAccessor();
            e.put("k", "v");
            System.out.println("after put get " + e.get("k") + " count " + e.getQueuedCount());
            e.commit(); e.close();
        } catch (Throwable t) { System.out.println("editor failed: " + t); t.printStackTrace(System.out); }
    }
}
