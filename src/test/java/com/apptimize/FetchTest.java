/*
 * These tests run MetadataFetcher against a local StubServer that serves META. They check that a
 * good reply is parsed, synced and stored, that a repeat fetch leaves the snapshot alone, and that
 * failures keep the cached metadata while reporting OUT_OF_DATE. A last test covers the time-based
 * cache of ConnectivityMonitor's network check. setUp builds a fresh server, sync target, monitor
 * and fetcher for every test and clears the static check time, so no cached check carries over
 * between tests.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    /**
     * Sequence number 1 with two test entries. The first test expects them to produce active ids 7
     * and 8.
     */
    private static final String META = "{\"sequenceNumber\":1,\"tests\":[{\"\":7},{\"\":8}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private SyncTest.Sync sync;
    private ConnectivityMonitor connectivity;
    private MetadataFetcher fetcher;

    @Before
    public void setUp() throws Exception {
        server = CoreTest.serve(META);
        sync = new SyncTest.Sync();
        connectivity = new ConnectivityMonitor(app, null, sync.config);
        fetcher = new MetadataFetcher(sync.config, sync, new ApiClient(), connectivity, server.getUrl());
        // lastCheckTime is static, so without this reset one test's network check would decide
        // whether the next test's check is rerun.
        ConnectivityMonitor.lastCheckTime = null;
    }


    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void metadataIsFetchedParsedSyncedAndStored() {
        assertEquals(FetchStatus.SUCCESS, fetcher.fetch());
        Event snapshot = sync.csm.getSnapshot();
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), snapshot.getActiveIds());
        assertEquals(1, sync.stored().getRequest().getSequenceNumber());
        // unchanged metadata: fetched again, nothing changes
        assertEquals(FetchStatus.SUCCESS, fetcher.fetch());
        // The server saw both requests, yet the snapshot is the same object, so identical metadata
        // does not rebuild it.
        assertEquals(2, server.metadataRequests);
        assertSame(snapshot, sync.csm.getSnapshot());
    }

    @Test
    public void httpErrorsAndBadMetadataAreReportedAndTheCachedMetadataStays() {
        assertEquals(FetchStatus.SUCCESS, fetcher.fetch());
        Event snapshot = sync.csm.getSnapshot();
        server.setStatus(500);
        // A 500 reply, unparsable JSON and JSON without a sequenceNumber each return ERROR.
        // Through all three, the snapshot and the stored sequence number stay at 1.
        assertEquals(FetchStatus.ERROR, fetcher.fetch());
        assertTrue(ApptimizeRuntime.getInstance().getFetchStatuses().contains(FetchStatus.OUT_OF_DATE));
        server.setStatus(200);
        server.setMetadata("{not json");
        assertEquals(FetchStatus.ERROR, fetcher.fetch());
        server.setMetadata("{\"tests\":[]}");
        assertEquals(FetchStatus.ERROR, fetcher.fetch());
        assertSame(snapshot, sync.csm.getSnapshot());
        assertEquals(1, sync.stored().getRequest().getSequenceNumber());
        // Changing ":1," to ":2," raises only the sequence number. That is enough for a success
        // that clears OUT_OF_DATE and stores 2.
        server.setMetadata(META.replace(":1,", ":2,"));
        assertEquals(FetchStatus.SUCCESS, fetcher.fetch());
        assertFalse(ApptimizeRuntime.getInstance().getFetchStatuses().contains(FetchStatus.OUT_OF_DATE));
        assertEquals(2, sync.stored().getRequest().getSequenceNumber());
    }

    @Test
    public void theNetworkCheckIsCachedForASecond() {
        ServerClock clock = new ServerClock();
        // the permission's name is a blank hidden string, never granted: the network counts as there
        assertFalse(ConnectivityMonitor.checkNetworkAvailable(app, clock));
        Long checked = ConnectivityMonitor.lastCheckTime;
        // Idling the main looper advances Robolectric's clock. At 999 ms the monitor reuses the
        // cached answer, and lastCheckTime is still the same object.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertFalse(connectivity.isNetworkOffline());
        assertSame(checked, ConnectivityMonitor.lastCheckTime);
        // Two more milliseconds make 1001 in all, past the one-second window, so the check reruns
        // and is stamped exactly 1001 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2));
        assertFalse(ConnectivityMonitor.checkNetworkAvailable(app, clock));
        assertEquals(checked + 1001, ConnectivityMonitor.lastCheckTime.longValue());
    }
}
