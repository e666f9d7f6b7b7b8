/*
 * Robolectric tests that drive ExperimentManager end to end against a local StubServer. setUp
 * serves metadata with two tests, 7 and 8, and builds the manager with in-memory stores. Each test
 * then fetches and checks enrollment, run listeners, attributes or event upload. The work hops
 * between the library's executors and the main looper, so the tests call settle() after an action
 * before asserting.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    // the keys that the code reads are hidden (blank) strings: a test's id is read under ""
    private static final String META = "{\"sequenceNumber\":1,\"tests\":[{\"\":7},{\"\":8}],\"\":[{}]}";
    private StubServer server;
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();
    private ExperimentManager em;
    private AppConfig config;
    private ConnectivityMonitor connectivity;

    @Before
    public void setUp() throws Exception {
        server = serve(META);
        config = new SessionProvider().load();
        connectivity = new ConnectivityMonitor(RuntimeEnvironment.getApplication(), null, config);
        em = newManager(config, connectivity, server.getUrl());
    }

    /** The stub server, serving this metadata. */
    static StubServer serve(String meta) throws Exception {
        StubServer server = StubServer.start(0, null, null);
        server.setMetadata(meta);
        return server;
    }

    /** ExperimentManager with its collaborators, as the start makes them (the cache stores in memory). */
    static ExperimentManager newManager(AppConfig config, ConnectivityMonitor connectivity, String url) {
        Application app = RuntimeEnvironment.getApplication();
        StorageTest.MapStore store = new StorageTest.MapStore();
        LocalStore localStore = new LocalStore(new ConfigSource(new HashMap<Long, CachedResource>(), new ArrayList<CachedResource>(), 0L));
        // The local store is also put on SdkCore's singleton, so code that reaches it there sees
        // this same instance.
        SdkCore.getInstance().localStore = localStore;
        ProfileProvider profile = new ProfileProvider(config.getClock());
        // The bridge is static and is created only once, then shared by every later test in the
        // same run.
        if (Apptimize.messengerBridge == null) {
            Apptimize.messengerBridge = new MessengerHub(new BuildFlags(), app, new EventDispatcher());
        }
        ExperimentManager manager = new ExperimentManager(new Fetch(store, config, false), new SessionManager(config, store), localStore,
                new AttributeStorage(store, config), new FeatureFlagStore(), profile, new SnapshotStore(),
                null, null, null, null, null, profile, "device", "key", null,
                new HashMap<String, Object>(), new HashMap<String, Object>(), store, new StorageTest.MapStore(),
                new DrawableLoader(app, new ActivityDispatcher(), Threads.executor, connectivity, config), new ApptimizeService(config, url), app, config,
                new ConfigProvider(), false, false, true, false);
        // Put on the runtime singleton so that code looking the manager up there finds this one.
        ApptimizeRuntime.getInstance().experimentManager = manager;
        return manager;
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so every one of them is stopped here.
        server.stop();
    }

    /** The fetch part hands fetched metadata to ExperimentManager. */
    static void fetch(AppConfig config, ExperimentManager em, ConnectivityMonitor connectivity, String url) throws Exception {
        new MetadataFetcher(config, em, new ApiClient(), connectivity, url).fetch();
        settle();
    }

    private void fetch() throws Exception {
        fetch(config, em, connectivity, server.getUrl());
    }

    /** Waits for the library's threads and the main thread to run what was handed to them. */
    static void settle() throws Exception {
        // Five rounds let work that one executor posts to another, or to the main looper, also
        // run; a longer chain of hand-offs would not be waited for.
        for (int i = 0; i < 5; i++) {
            Threads.notifyExecutor.submit(new NoOpTask()).get();
            Threads.background.submit(new NoOpTask()).get();
            Threads.dispatchExecutor.submit(new NoOpTask()).get();
            // Runs the main looper's pending messages, which is where the listeners are called.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void fetchedMetadataIsAppliedAndTheListenersHearIt() throws Exception {
        em.setEnrollmentListener(enrollments());
        em.addProcessedListener(new Apptimize.OnExperimentsProcessedListener() {
            public void onExperimentsProcessed() {
                // Records whether the callback came on the main thread; the assertion below
                // expects true.
                heard.add("processed " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        em.addMetadataListener(new Apptimize.MetadataStateChangedListener() {
            public void onMetadataStateChanged(EnumSet<Apptimize.ApptimizeMetadataStateFlags> state) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                heard.add("state " + state);
            }

            public void onApptimizeForegrounded(boolean willRefresh) {
            }
        });
        // Before any fetch, no tests are known.
        assertTrue(em.getTestInfo().isEmpty());
        fetch();
        // Both tests in the served metadata become active.
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), em.getConfig().getActiveIds());
        // a test's name is read under a hidden (blank) key too: its id
        assertEquals(7L, (long) em.getTestInfo().get("7").getTestId());
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), em.getTestMetadata().keySet());
        // The served metadata has no instant updates.
        assertTrue(em.getInstantUpdates().isEmpty());
        // The heard list is the failure message, so a miss shows what was actually heard.
        assertTrue(heard.toString(), heard.contains("enrolled 7") && heard.contains("enrolled 8") && heard.contains("processed true") && heard.contains("state [UP_TO_DATE, REFRESHING]"));
    }

    private Apptimize.OnTestEnrollmentChangedListener enrollments() {
        return new Apptimize.OnTestEnrollmentChangedListener() {
            public void onEnrolledInTest(ApptimizeTestInfo info) {
                heard.add("enrolled " + info.getTestId());
            }

            public void onUnenrolledInTest(ApptimizeTestInfo info, Apptimize.UnenrollmentReason reason) {
                heard.add("unenrolled " + info.getTestId() + " " + reason);
            }
        };
    }

    @Test
    public void newMetadataWithoutATestAndANewUserIdUnenrollIt() throws Exception {
        em.setEnrollmentListener(enrollments());
        fetch();
        // Sequence number 2, now with only test 7, so test 8 drops out on the next fetch.
        server.setMetadata("{\"sequenceNumber\":2,\"tests\":[{\"\":7}]}");
        fetch();
        assertEquals(new HashSet<>(Arrays.asList(7L)), em.getConfig().getActiveIds());
        // Test 8 leaving the metadata unenrolls it with the reason TEST_NOT_ACTIVE.
        assertTrue(heard.toString(), heard.contains("unenrolled 8 TEST_NOT_ACTIVE"));
        heard.clear();
        // A new user id unenrolls test 7 and then enrolls it again, in that order, after settle.
        em.setUserId("other");
        settle();
        // the user is enrolled again under the new id
        assertEquals(Arrays.asList("unenrolled 7 CUSTOMER_USER_ID_CHANGED", "enrolled 7"), heard);
        assertEquals("other", em.getUserId());
    }

    @Test
    public void aRunTestTellsTheRunListenersOnceAsTheFirstRun() throws Exception {
        fetch();
        em.setTestRunListener(new Apptimize.OnTestRunListener() {
            public void onTestRun(ApptimizeTestInfo info, Apptimize.IsFirstTestRun first) {
                heard.add("run " + info.getTestId() + " " + first);
            }
        });
        em.setExperimentRunListener(new Apptimize.OnExperimentRunListener() {
            public void onExperimentRun(String name, String variant, boolean firstRun) {
                heard.add("experiment " + firstRun);
            }
        });
        // Leaving test 7 twice is heard only once, and the unknown id 99 is never heard; the
        // experiment listener is told before the test run listener.
        em.leaveTest(7);
        em.leaveTest(7);
        em.leaveTest(99);
        settle();
        assertEquals(Arrays.asList("experiment true", "run 7 YES"), heard);
    }

    @Test
    public void userAttributesGoIntoTheNextRequestsTargeting() throws Exception {
        fetch();
        // Attributes set after the fetch show up in the next request context; the int 3 comes back
        // as the same Integer.
        em.setUserAttributes(java.util.Collections.<String, Object>singletonMap("level", 3));
        assertEquals(3, em.createRequestContext().getAttributes().get("level"));
    }

    @Test
    public void trackedEventsAreUploadedToTheServer() throws Exception {
        fetch();
        em.trackSimpleEvent("opened");
        em.trackNumericEvent("spent", 2.5);
        // Events are queued asynchronously, so settle runs before they are sent.
        settle();
        em.sendPendingEvents();
        // Any received event passes, because the test checks only that the upload reached the
        // server.
        assertTrue(server.events.toString(), server.events.size() > 0);
    }
}
