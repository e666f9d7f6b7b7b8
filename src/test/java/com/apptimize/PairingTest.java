/*
 * Tests device pairing, the dashboard connection and screen capture under Robolectric with native
 * graphics. PairingManager instances are built directly for the checks on options, debuggable
 * builds and stored flags; the other tests go through Apptimize.setup and then reach into the
 * static connectionManager, its transport and queue, and the viewTracker. The debuggable flag is
 * forced on the application info, and AppInfo's cached value is cleared by reflection before and
 * after each test, so one test's setting cannot leak into the next. The capture test lays views
 * out by hand and checks the changed rectangle CaptureHost reports.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** PairingManager's keys, ConnectionManager's message types and the frame's keys are hidden strings (blank). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PairingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Loaded once per test instance and shared by every PairingManager built here.
     */
    private final AppConfig config = new SessionProvider().load();

    /**
     * Runs both before and after each test, so each test starts and ends non-debuggable.
     */
    @Before
    @After
    public void notDebuggable() throws Exception {
        debuggable(false);
    }

    static void debuggable(boolean debuggable) throws Exception {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // Sets or clears only the debuggable bit, leaving the other flags as they were.
        info.flags = debuggable ? info.flags | ApplicationInfo.FLAG_DEBUGGABLE : info.flags & ~ApplicationInfo.FLAG_DEBUGGABLE;
        // AppInfo keeps the debuggable answer in a static cache; setting it to null makes the next
        // check read the flags changed above.
        Field cache = AppInfo.class.getDeclaredField("isDebuggableCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    static ApptimizeOptions on() {
        return new ApptimizeOptions().setDevicePairingEnabled(true);
    }

    private PairingManager pairing(ApptimizeOptions options) {
        // Only the options vary between managers; app, client, token and empty properties are
        // fixed.
        return new PairingManager(context, config, "app", "client", "token", new ApiClient(), options, new Properties());
    }

    static void setup(ApptimizeOptions options) {
        // Clearing the controller lets setup run again within one test.
        Apptimize.controller = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "token", options);
    }

    /** The connection's queue of messages that wait for the dashboard, emptied. */
    static RingBuffer<?> drainedQueue() throws Exception {
        // pendingEvents is private, so it is read by reflection from the running connection
        // manager.
        Field pending = ConnectionManager.class.getDeclaredField("pendingEvents");
        pending.setAccessible(true);
        RingBuffer<?> queue = (RingBuffer<?>) pending.get(Apptimize.connectionManager);
        // Draining drops what setup queued, so the tests see only messages added by their own
        // actions.
        queue.drain();
        return queue;
    }

    /** Set up with pairing on a debuggable build, with an activity shown. */
    static void pairedWithResumedActivity() throws Exception {
        debuggable(true);
        setup(on());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        // The content view is set before the activity is shown, so there is a view tree to
        // capture.
        activity.setContentView(new FrameLayout(activity));
        controller.start().resume().visible();
        // Idling the main looper runs what the resume posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairingFollowsOptionsDebuggableAndStoredFlags() throws Exception {
        // Pairing stays off unless the options enable it.
        assertFalse(pairing(new ApptimizeOptions()).isDevicePairingEnabled());
        // Enabled alone is not enough: with no stored flag and a non-debuggable build the manager
        // is inactive.
        assertFalse(pairing(on()).isActive());

        // With the stored flag a new manager is active, and awaitPairingResult reports true.
        PairingManager.setPairingActive(context);
        PairingManager paired = pairing(on());
        assertTrue(paired.isActive());
        assertTrue(paired.awaitPairingResult());
        // The device id is stored under the same blank key: storing it clears the flag too.
        AppInfo.loadStoredValue(context, config);
        assertFalse(pairing(on()).isActive());

        debuggable(true);
        // A debuggable build is active without the flag, unless the options disable developer
        // mode.
        assertTrue(pairing(on()).isActive());
        assertFalse(pairing(on().setDeveloperModeDisabled(true)).isActive());
    }

    @Test
    public void sessionCodeIsNeverKeptUnderBlankKeys() {
        // Code, expiry and flag are written under one blank key, the flag last: no code is ever loaded or renewed.
        assertEquals("", PairingManager.generateSessionCode(context));
        // Reading with default true and getting false shows a stored false under that key, not a
        // missing entry.
        assertFalse(PreferenceStore.getInstance().getBoolean(context, "", true));
        assertNull(PairingManager.loadSessionCode(context));
        // Both load and refresh give null.
        assertNull(PairingManager.refreshSessionCode(context));
    }

    @Test
    public void pairingRequestToTheServerAndDashboardConnectionStart() throws Exception {
        // A stub just for this test, stopped in the finally block along with the server override.
        StubServer server = StubServer.start(0, null, null);
        try {
            server.setMetadata("{\"app\":1}");
            ServerConfig.setServer(server.getUrl());
            // With no session code the manager sends no request itself; its request task asks the server.
            PairingManager pairing = pairing(on());
            assertFalse(pairing.awaitPairingResult());
            // The task runs on this thread, so pairingRequested is already set when run returns.
            new PairingRequestTask(pairing).run();
            assertTrue(pairing.pairingRequested.get());
            // With the server answering status 500, a fresh manager's request leaves
            // pairingRequested false.
            server.setStatus(500);
            PairingManager refused = pairing(on());
            new PairingRequestTask(refused).run();
            assertFalse(refused.pairingRequested.get());

            // The start stores the device id over the stored flag: only a debuggable build pairs.
            debuggable(true);
            setup(on().setServerUrl(server.getUrl()));
            assertTrue(Apptimize.pairingManager.isActive());
            // Setup against the stub also opens the dashboard connection.
            assertTrue(Apptimize.connectionManager.isConnected());
        } finally {
            ServerConfig.setServer(null);
            server.stop();
        }
    }

    @Test
    public void dashboardMessagesGoToTheBlankTypesHandler() throws Exception {
        setup(new ApptimizeOptions());
        int[] reloads = new int[1];
        // The reload callback only counts its calls; it stays at zero throughout.
        ConnectionManager connection = new ConnectionManager("token", null, "app", "device", null, Apptimize.experimentManager,
                () -> reloads[0]++, Apptimize.config, false, true, false);
        List<String> commands = new ArrayList<>();
        // The proxy records the name of each CommandHandler method called and returns null for
        // every call.
        connection.setCommandHandler((CommandHandler) Proxy.newProxyInstance(CommandHandler.class.getClassLoader(),
                new Class<?>[]{CommandHandler.class}, (proxy, method, args) -> commands.add(method.getName()) ? null : null));
        // start connects the transport at once, as the next assertion checks.
        connection.start();
        Transport transport = connection.transport;
        assertTrue(transport.isConnected());

        // Every type reads blank and matches the first branch: the experiment manager's flush, then a refresh.
        transport.receive(new JSONObject());
        assertEquals(Arrays.asList("refresh"), commands);
        // Only refresh is reached and no reload is requested; the connection stays open.
        assertEquals(0, reloads[0]);
        assertTrue(transport.isConnected());
        // A named type is unknown: the connection is reset.
        transport.receive(new JSONObject().put("", "ready"));
        assertFalse(transport.isConnected());
        assertEquals(Arrays.asList("refresh"), commands);

        // Status waits for a ready that can't come; events are sent at once, all under the blank key.
        connection.sendStatus("hello");
        assertTrue(transport.sent.isEmpty());
        connection.sendEventWithProperties("tap", EventSource.CUSTOM, Map.of("k", 1));
        // The event's properties sit two levels down in the sent message.
        assertEquals(1, transport.sent.get(0).getJSONObject("").getJSONObject("").getInt("k"));
    }

    @Test
    public void capturesGiveTheRectangleThatChanged() {
        // The tree is laid out by hand at 100 by 80, with a red 10 by 10 box translated to 20, 30,
        // so every expected rectangle is known.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View box = new View(activity);
        root.addView(box, new FrameLayout.LayoutParams(10, 10));
        box.setTranslationX(20);
        box.setTranslationY(30);
        box.setBackgroundColor(Color.RED);
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 80);
        activity.setContentView(root);
        CaptureHost host = new CaptureHost();

        // The first capture has nothing to compare with, so the whole root, 0,0 to 100,80, is
        // reported.
        CaptureState first = host.capture(root);
        assertTrue(first.visible);
        assertEquals(new Rect(0, 0, 100, 80), first.bounds);
        // A second capture of unchanged pixels reports no bounds.
        assertNull(host.capture(root).bounds);

        box.setBackgroundColor(Color.BLUE);
        CaptureState changed = host.capture(root);
        // Recoloring the box changes only its pixels: its translation 20, 30 plus its 10 by 10
        // size gives 20,30 to 30,40.
        assertEquals(new Rect(20, 30, 30, 40), changed.bounds);
        // The encoded image holds just that rectangle, 10 pixels high.
        assertEquals(10, BitmapFactory.decodeByteArray(changed.buffer.toByteArray(), 0, changed.buffer.size()).getHeight());

        root.layout(0, 0, 60, 80);
        // After the root shrinks to 60 wide, the whole new size is reported as changed.
        assertEquals(new Rect(0, 0, 60, 80), host.capture(root).bounds);
    }

    @Test
    public void shownActivityFrameWaitsForTheDashboard() throws Exception {
        pairedWithResumedActivity();

        RingBuffer<?> queue = drainedQueue();
        // The handled request puts its replies on the queue rather than on the transport, which
        // sends nothing yet.
        Apptimize.connectionManager.commandHandler.handleRequest(new JSONObject());
        Transport transport = Apptimize.connectionManager.transport;
        assertTrue(Apptimize.connectionManager.isConnected());
        assertTrue(transport.sent.isEmpty());
        // Queued: the screen, then the frame, whose blank keys leave only its scale.
        List<?> queued = queue.toList();
        assertEquals(2, queued.size());
        assertTrue(((JSONObject) queued.get(0)).get("") instanceof JSONArray);
        assertEquals(1.0, ((JSONObject) queued.get(1)).getDouble(""), 0);
    }

    @Test
    public void dashboardEditReachesTheCurrentScreen() throws Exception {
        pairedWithResumedActivity();
        RingBuffer<?> queue = drainedQueue();

        // The edit's identifier and its item list are read under the same blank key.
        Apptimize.connectionManager.commandHandler.executeCommand(new JSONObject().put("", new JSONArray()));
        // The edit is applied on the main thread, so the looper is idled before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<?> queued = queue.toList();
        assertEquals(1, queued.size());
        // One queued reply, carrying the empty item list as the string [].
        assertEquals("[]", ((JSONObject) queued.get(0)).getString(""));
    }

    @Test
    public void dashboardRefreshesRunOnceOnTheViewQueue() throws Exception {
        debuggable(true);
        setup(on());
        // The latch keeps a background task waiting for up to five seconds, so the refresh queued
        // next is still pending when the second call is made.
        CountDownLatch hold = new CountDownLatch(1);
        Threads.background.submit(() -> hold.await(5, TimeUnit.SECONDS));
        CommandHandler commands = Apptimize.connectionManager.commandHandler;
        commands.refresh();
        BaseTask pending = Apptimize.viewTracker.pendingRefresh;
        commands.refresh();
        // The second refresh reuses the pending task rather than queuing another.
        assertTrue(pending != null && pending == Apptimize.viewTracker.pendingRefresh);

        hold.countDown();
        // After the latch is released, waiting for a no-op submitted behind the refresh lets the
        // refresh run, which clears the pending reference.
        Threads.background.submit(new NoOpTask()).get();
        assertNull(Apptimize.viewTracker.pendingRefresh);
    }
}
