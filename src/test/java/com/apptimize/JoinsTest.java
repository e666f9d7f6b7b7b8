package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts that the start joins, through setup against the stub server (the SQLite store's SQL is hidden: it reads as empty). */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {
    private static final String META = "{\"sequenceNumber\":1,\"tests\":[{\"\":7},{\"\":8}]}";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CoreTest.serve(META);
        Apptimize.controller = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", new ApptimizeOptions().setServerUrl(server.getUrl()));
        // the start's fetch runs on the library's thread
        Threads.dispatchExecutor.submit(new NoOpTask()).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        ServerConfig.setServer(null);
        server.stop();
    }

    @Test
    public void metadataFetchedAtSetupReachesExperimentManager() {
        assertEquals(1, server.metadataRequests);
        assertEquals(1, Apptimize.experimentManager.getCurrentState().getRequest().getSequenceNumber());
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), Apptimize.getTestMetadata().keySet());
    }

    @Test
    public void trackedEventsGoThroughTheQueue() {
        SessionManager sessions = Apptimize.sessionManager;
        shadowOf(sessions.worker.getLooper()).idle();
        int before = sessions.countQueuedEvents();
        Apptimize.track("opened");
        Apptimize.track("spent", 2.5);
        shadowOf(sessions.worker.getLooper()).idle();
        assertEquals(before + 2, sessions.countQueuedEvents());
    }

    /** The connectivity monitor's cross-process reporter has hidden method names and is never built: telling it fails last. */
    private static void setOffline(boolean offline) {
        try {
            Apptimize.setOffline(offline);
        } catch (NullPointerException noReporter) {
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineThroughTheFacadeStopsFetchesUntilCleared() {
        final List<Boolean> told = new ArrayList<>();
        Apptimize.addMetadataStateChangedListener(new Apptimize.MetadataStateChangedListener() {
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> state) {
            }

            public void onApptimizeForegrounded(boolean willRefreshMetadata) {
                told.add(willRefreshMetadata);
            }
        });
        setOffline(true);
        assertTrue(Apptimize.isOffline());
        assertEquals(FetchStatus.CANCELLED, Apptimize.metadataFetcher.fetch());
        assertEquals(1, server.metadataRequests);
        setOffline(false);
        assertFalse(Apptimize.isOffline());
        try {
            Apptimize.metadataFetcher.fetch();
        } catch (NullPointerException noBridge) {
            // the sync part's cross-process bridge has hidden names and is never built; it is told last
        }
        assertEquals(2, server.metadataRequests);
        assertEquals(Arrays.asList(true, false), told);
    }
}
