/*
 * These tests cover library start-up and its core utilities: log filtering, controller flags
 * across sync and disable, rollout bucketing, launch and version detection, the thread each task
 * runs on, the periodic timer and the LRU cache. Setup is process-wide, so it runs once, guarded
 * by a static sentinel, and later tests share the controller it created. Before each test the core
 * status, the SDK rollout state and the preference store are reset, so results do not depend on
 * test order.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private Application app;

    /**
     * -2 means setup has not run yet. After setup it holds the rollout value read right then,
     * which setupInitializesRollout checks has moved off both -2 and UNSET.
     */
    private static int rolloutAfterSetup = -2;

    /** The library is set up once, as an app does, with WARNING as the log level. */
    @Before
    public void setUpOnce() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (rolloutAfterSetup == -2) {
            // The controller and rollout state are cleared through reflection first, so setup goes
            // through its full initialisation under the WARNING level.
            Apptimize.controller = null;
            setStatic(Rollout.class, "currentState", RolloutBucket.UNSET);
            Apptimize.setup(app, "key", new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING));
            rolloutAfterSetup = Rollout.currentValue();
        }
        ApptimizeCore.setStatus(ApptimizeCore.Status.RUNNING);
        SdkConfig.state = RolloutBucket.UNSET;
        PreferenceStore.getInstance().wipe(app);
    }

    @After
    public void dropMonitor() {
        Apptimize.setLogMonitor(null);
    }

    /**
     * A null receiver works because the field is static. setAccessible lets tests reset private
     * caches.
     */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void waitForLibraryThread() {
        // A no-op task run to completion returns only after the library thread has processed what
        // was queued before it.
        TaskRunner.runAndWait(new NoOpTask());
    }

    @Test
    public void optionsLogLevelFiltersLoggerAndMonitorGetsWhatPasses() {
        final List<String> seen = new CopyOnWriteArrayList<>();
        Apptimize.setLogMonitor(new Apptimize.LogMonitor() {
            @Override
            public void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable) {
                // Filtering on the prefix ignores log lines the library itself writes during the
                // test.
                if (message.startsWith("probe-")) {
                    seen.add(level + ":" + message);
                }
            }
        });
        // At the WARNING level the info message is dropped, while the warning and the error reach
        // the monitor tagged with their level. The non-important logError call is expected not to
        // reach the monitor at all.
        Logger.logImportantInfo("T", "probe-below");
        Logger.logImportantWarning("T", "probe-at");
        Logger.logImportantError("T", "probe-above", new RuntimeException());
        Logger.logError("T", "probe-not-important");

        assertEquals(List.of("WARNING:probe-at", "ERROR:probe-above"), seen);
    }

    @Test
    public void setupStartsControllerWhoseFlagsFollowSyncAndDisableWipes() {
        SdkController controller = Apptimize.controller;
        controller.storage.wipe();
        // With nothing stored the controller falls back to defaults, and the metadata is flagged
        // STALE as well as READY. Enabling sync drops STALE, and disabling clears every flag and
        // leaves nothing to restore.
        Apptimize.onStateChanged();
        waitForLibraryThread();
        // nothing stored: defaults, and the metadata stays stale
        assertEquals(EnumSet.of(MetadataFlag.READY, MetadataFlag.STALE), controller.getFlags());

        controller.storage.setSyncEnabled(true);
        Apptimize.onStateChanged();
        waitForLibraryThread();
        assertEquals(EnumSet.of(MetadataFlag.READY), controller.getFlags());

        Apptimize.disable();
        waitForLibraryThread();
        assertEquals(EnumSet.noneOf(MetadataFlag.class), controller.getFlags());
        assertFalse(controller.storage.restore());
    }

    @Test
    public void syncDoesNothingWhileSettingsDisabled() {
        waitForLibraryThread();
        SdkController controller = Apptimize.controller;
        controller.storage.setEnabled(false);
        EnumSet<MetadataFlag> before = controller.getFlags();
        // The task is run directly on the test thread. With settings disabled it must leave the
        // flags as they were; the wipe afterwards clears the disabled setting stored by this test.
        new SyncAndRefreshTask(controller, Apptimize.config).run();
        assertEquals(before, controller.getFlags());
        controller.storage.wipe();
    }

    @Test
    public void setupInitializesRollout() {
        assertNotEquals(-2, rolloutAfterSetup);
        assertNotEquals(RolloutBucket.UNSET.getValue(), rolloutAfterSetup);
    }

    /**
     * A fixed DeveloperMode, so each bucketing case controls both answers directly.
     */
    private static DeveloperMode mode(final boolean developer, final boolean problematic) {
        return new DeveloperMode() {
            @Override
            public boolean isProblematic() {
                return problematic;
            }

            @Override
            public boolean mightBeDeveloperMode() {
                return developer;
            }
        };
    }

    /**
     * Besides the raw value, it checks the three predicates: active for ACTIVE or FORCED, waiting
     * only for WAITING, and forced only for FORCED.
     */
    private void assertBucket(RolloutBucket expected, String id, DeveloperMode developerMode) {
        Rollout.initialize(app, id, developerMode);
        assertEquals(expected.getValue(), Rollout.currentValue());
        assertEquals(expected == RolloutBucket.ACTIVE || expected == RolloutBucket.FORCED, Rollout.isActive());
        assertEquals(expected == RolloutBucket.WAITING, Rollout.isWaiting());
        assertEquals(expected == RolloutBucket.FORCED, Rollout.isForced());
    }

    @Test
    public void rolloutBucketFollowsIdFractionDeveloperModeAndStoredValue() {
        String low = "00000000-0000-0000-0000-000000cccccc";   // 0.05
        String mid = "00000000-0000-0000-0000-000002666666";   // 0.15
        String half = "00000000-0000-0000-0000-000004cccccc";  // 0.3
        String high = "00000000-0000-0000-0000-00000e666666";  // 0.9
        // Read with the fractions above. Without a problem flag: 0.05 waits, 0.15 is forced and
        // 0.9 gets the default. When problematic: 0.15 is still forced, 0.3 is active and 0.9 is
        // inactive, unless the developer flag is also set, which makes 0.9 active. A
        // DeveloperModeCheck(true) and an id that cannot be parsed both give the default.
        assertBucket(RolloutBucket.WAITING, low, mode(false, false));
        assertBucket(RolloutBucket.FORCED, mid, mode(false, false));
        assertBucket(RolloutBucket.DEFAULT, high, mode(false, false));
        assertBucket(RolloutBucket.FORCED, mid, mode(false, true));
        assertBucket(RolloutBucket.ACTIVE, half, mode(false, true));
        assertBucket(RolloutBucket.INACTIVE, high, mode(false, true));
        assertBucket(RolloutBucket.ACTIVE, high, mode(true, true));
        assertBucket(RolloutBucket.DEFAULT, low, new DeveloperModeCheck(true));
        assertBucket(RolloutBucket.DEFAULT, "not an id", mode(false, false));

        // A stored WAITING state wins over the id fraction and the developer flag alike: 0.9 waits
        // in both of the following cases.
        SdkConfig.state = RolloutBucket.WAITING;
        assertBucket(RolloutBucket.WAITING, high, mode(false, false));
        assertBucket(RolloutBucket.WAITING, high, mode(true, false));
    }

    @Test
    public void appInfoTellsFirstLaunchFromVersionChangeAndBuildsDeviceInfo() throws Exception {
        // First call: first launch and version changed. Second call: neither. After versionName
        // becomes "9.9": not a first launch, but a changed version. The device info then includes
        // the new name.
        boolean[] firstRun = launch();
        assertTrue(firstRun[0]);
        assertTrue(firstRun[1]);
        boolean[] sameVersion = launch();
        assertFalse(sameVersion[0]);
        assertFalse(sameVersion[1]);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "9.9";
        boolean[] newVersion = launch();
        assertFalse(newVersion[0]);
        assertTrue(newVersion[1]);

        JSONObject info = AppInfo.buildDeviceInfo(app, true);
        assertTrue(info.toString().contains("9.9"));
    }

    private boolean[] launch() throws Exception {
        // The cached answers are cleared so each call recomputes from stored data instead of
        // returning its first result.
        setStatic(AppInfo.class, "isFirstLaunch", null);
        setStatic(AppInfo.class, "versionChanged", null);
        return new boolean[] {AppInfo.isFirstLaunch(app, null), AppInfo.hasVersionChanged(app, null)};
    }

    @Test
    public void tasksRunOnTheThreadsTheCodeNames() throws Exception {
        final AtomicReference<Thread> ranOn = new AtomicReference<>();
        final AtomicReference<Thread> innerRanOn = new AtomicReference<>();
        TaskRunner.runAndWait(new BaseTask() {
            @Override
            public void run() {
                ranOn.set(Thread.currentThread());
                // The outer task runs on the library thread. The nested runAndWait is expected to
                // run inline on that same thread rather than queue behind the outer task it is
                // called from.
                TaskRunner.runAndWait(new BaseTask() {
                    @Override
                    public void run() {
                        innerRanOn.set(Thread.currentThread());
                    }
                });
            }
        });
        assertSame(Threads.libraryThread, ranOn.get());
        assertSame(ranOn.get(), innerRanOn.get());

        final CountDownLatch dispatched = new CountDownLatch(1);
        final AtomicReference<Thread> dispatchedOn = new AtomicReference<>();
        new TaskDispatcher(Threads.background).dispatch(new BaseTask() {
            @Override
            public void run() {
                dispatchedOn.set(Thread.currentThread());
                dispatched.countDown();
            }
        });
        assertTrue(dispatched.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), dispatchedOn.get());

        final AtomicReference<Thread> postedOn = new AtomicReference<>();
        // Posted from a non-main thread, the task does not run until the paused Robolectric main
        // looper is idled. Then it runs on the main thread.
        Thread poster = new Thread(new Runnable() {
            @Override
            public void run() {
                AppInfo.postToMainThread(new BaseTask() {
                    @Override
                    public void run() {
                        postedOn.set(Thread.currentThread());
                    }
                });
            }
        });
        poster.start();
        poster.join();
        assertEquals(null, postedOn.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), postedOn.get());
    }

    @Test
    public void periodicTimerRepeatsUntilCancelled() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch threeRuns = new CountDownLatch(3);
        PeriodicTimer timer = new TaskFactory().createPeriodicTimer(new BaseTask() {
            @Override
            public void run() {
                runs.incrementAndGet();
                threeRuns.countDown();
            }
        }, null);
        // After three runs the timer is cancelled. The first sleep lets any run already in
        // progress finish; the count must then hold steady over the next 100 ms.
        timer.setInterval(5, false);
        timer.start();
        assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
        timer.cancel();
        assertFalse(timer.isActive());
        Thread.sleep(50);
        int afterCancel = runs.get();
        Thread.sleep(100);
        assertEquals(afterCancel, runs.get());
    }

    @Test
    public void lruCacheEvictsTheLeastRecentlyUsedEntry() {
        // Capacity 2. Reading "a" makes it the most recent, so inserting "c" evicts "b".
        LruCache<String, Integer> cache = new LruCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
    }
}
