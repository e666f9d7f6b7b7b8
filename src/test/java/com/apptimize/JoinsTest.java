/*
 * Drives the library's public facade end to end under Robolectric against a local stub server that
 * serves META. setUp starts the stub and runs setup, which clears the static controller and
 * experiment manager, registers listeners that append tags to heard, calls Apptimize.setup, then
 * waits on the dispatch executor and settles, so the initial fetch and its callbacks are done
 * before any assertion. The tests then check how the fetched metadata, listener order, run
 * callbacks, disable, the event queue and offline mode behave. tearDown clears the server override
 * and stops the stub so the next test gets a fresh one.
 */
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
    /**
     * Sequence number 1 and two test entries, which the assertions below read back as test ids 7
     * and 8.
     */
    private static final String META = "{\"sequenceNumber\":1,\"tests\":[{\"\":7},{\"\":8}]}";
    private StubServer server;
    /**
     * Each listener callback appends a tag here, so a test can assert both which callbacks fired
     * and in what order.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = CoreTest.serve(META);
        setup(new ApptimizeOptions());
    }

    /** Sets the library up in a new process as an app does: its listeners and user id are set before setup. */
    private void setup(ApptimizeOptions options) throws Exception {
        // Clearing both static fields keeps an earlier setup's controller and manager from
        // carrying over into this one.
        Apptimize.controller = null;
        Apptimize.experimentManager = null;
        Apptimize.setUserId("user-1");
        Apptimize.setOnTestEnrollmentChangedListener(new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("enrolled " + info.getTestId());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + info.getTestId());
            }
        });
        Apptimize.addOnExperimentsProcessedListener(() -> heard.add("processed"));
        Apptimize.setOnTestRunListener((info, first) -> heard.add("run " + info.getTestId() + " " + first));
        // setServerUrl is chained onto the caller's options, so a flag set there, such as offline,
        // is kept while the stub's URL is added.
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", options.setServerUrl(server.getUrl()));
        // the start's fetch runs on the library's thread
        Threads.dispatchExecutor.submit(new NoOpTask()).get();
        // Settling after the executor drains lets listener calls from the fetch land in heard
        // before a test reads it.
        CoreTest.settle();
    }

    @After
    public void tearDown() {
        // Clears the server set through ServerConfig so a later test does not reach this test's
        // stopped stub.
        ServerConfig.setServer(null);
        server.stop();
    }

    @Test
    public void metadataFetchedAtSetupReachesExperimentManager() throws Exception {
        // One request only: the fetch made during setup.
        assertEquals(1, server.metadataRequests);
        assertEquals(1, Apptimize.experimentManager.getCurrentState().getRequest().getSequenceNumber());
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), Apptimize.getTestMetadata().keySet());
        assertEquals(new HashSet<>(Arrays.asList("7", "8")), Apptimize.getTestInfo().keySet());
        // the start first processes what it holds (nothing yet), then the fetched metadata
        assertEquals(Arrays.asList("processed", "enrolled 7", "enrolled 8", "processed"), heard);
        // Clear the setup callbacks so only the run callbacks below are compared.
        heard.clear();
        Apptimize.runTest(7);
        Apptimize.runTest(7);
        CoreTest.settle();
        // Two runTest calls for test 7 give a single run callback with first flag YES; the second
        // call adds none.
        assertEquals(Arrays.asList("run 7 YES"), heard);
        assertEquals("user-1", Apptimize.getUserId());
    }

    @Test
    public void disableEndsTheLibrarysWork() {
        SessionManager sessions = Apptimize.sessionManager;
        Apptimize.disable();
        assertEquals(ApptimizeCore.Status.DISABLED, ApptimizeCore.getStatus());
        // Handler.post returns false once its looper is quitting, so this shows disable stopped
        // the session worker.
        assertFalse(sessions.worker.post(new NoOpTask()));
        Apptimize.track("after");
        // An event tracked after disable is never queued.
        assertEquals(0, sessions.countQueuedEvents());
    }

    @Test
    public void setupWithOfflineSetFetchesNothing() throws Exception {
        // A second setup with offline set; the request count stays at one, the one from setUp, so
        // this setup fetched nothing.
        setup(new ApptimizeOptions().setOffline(true));
        assertTrue(Apptimize.isOffline());
        assertEquals(1, server.metadataRequests);
    }

    @Test
    public void trackedEventsGoThroughTheQueue() {
        SessionManager sessions = Apptimize.sessionManager;
        // Idling first lets events queued during setup settle into before, so the difference
        // counts only the two tracked here.
        shadowOf(sessions.worker.getLooper()).idle();
        int before = sessions.countQueuedEvents();
        Apptimize.track("opened");
        Apptimize.track("spent", 2.5);
        shadowOf(sessions.worker.getLooper()).idle();
        assertEquals(before + 2, sessions.countQueuedEvents());
    }

    /**
     * Idles the main looper after the change so that work it posts there, such as the foreground
     * notices checked below, has run before the caller asserts.
     */
    private static void setOffline(boolean offline) {
        Apptimize.setOffline(offline);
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
        // While offline, fetch returns CANCELLED without contacting the server, so the count stays
        // at the one from setup.
        assertEquals(FetchStatus.CANCELLED, Apptimize.metadataFetcher.fetch());
        assertEquals(1, server.metadataRequests);
        setOffline(false);
        assertFalse(Apptimize.isOffline());
        // Once offline is cleared, fetch succeeds and makes the second request.
        assertEquals(FetchStatus.SUCCESS, Apptimize.metadataFetcher.fetch());
        assertEquals(2, server.metadataRequests);
        // The two offline changes produce two foreground notices, true then false.
        assertEquals(Arrays.asList(true, false), told);
    }
}
