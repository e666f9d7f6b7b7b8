/*
 * Exercises the cross-process messaging hub under Robolectric: one MessengerHub and two
 * ExperimentHelper clients share the main looper, and one client stands for a second process with
 * its own pid. Tests post Messages of numeric kinds to the hub's Messenger, then drain the hub's
 * own thread and the main looper so that replies land before the assertions run. start must run
 * first in each test, because the pid and process list it sets decide which client counts as
 * local. tearDown clears the static bridge field that start fills with the hub.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Pid of the second process entry in the shadow ActivityManager, also sent as the other
     * client's registering pid; it must differ from the 4242 that start sets for this process.
     */
    static final int OTHER_PID = 4343;

    /**
     * Counts the foreground start and stop notices that a client passes to its listener, so a test
     * can check how many of each were sent.
     */
    static class Listener implements ExperimentHelper.Listener {
        int starts;
        int stops;

        public void onStart() {
            starts++;
        }

        public void onStop() {
            stops++;
        }
    }

    /** The hub and a client in this process, and a client that stands for another process. */
    MessengerHub hub;
    ExperimentHelper helper;
    ExperimentHelper other;
    Listener listener = new Listener();
    Listener otherListener = new Listener();

    /**
     * Order matters here: the pid and process list are set before the hub is built, so the hub
     * sees both processes. The bridge field is set before the clients exist. other only borrows
     * the hub's messenger and stays unregistered until registerOther, while helper connects
     * through MessengerServiceConnection as a bound service would. The stale bundle placed first
     * lets a test see it dropped once the registration is acknowledged.
     */
    void start() throws Exception {
        ShadowProcess.setPid(4242);
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Arrays.asList(
                new ActivityManager.RunningAppProcessInfo("app", Process.myPid(), null),
                new ActivityManager.RunningAppProcessInfo("app:other", OTHER_PID, null)));
        // The hub asks for the ActivityManager under a hidden (blank) name.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return name.isEmpty() ? am : super.getSystemService(name);
            }
        };
        hub = new MessengerHub(new BuildFlags(), context, new EventDispatcher());
        Apptimize.messengerBridge = hub;
        helper = new ExperimentHelper(listener, Looper.getMainLooper());
        other = new ExperimentHelper(otherListener, Looper.getMainLooper());
        other.messenger = hub.getMessenger();
        helper.bundles.put("stale", new Bundle());
        new MessengerServiceConnection(helper).onServiceConnected(null, hub.getMessenger().getBinder());
        settle();
    }

    /** Runs what the hub's thread and the clients' main thread were handed, and what they hand each other. */
    void settle() throws Exception {
        // Reflection reaches the hub's private messageSource field so its MessageThread looper can
        // be idled like the main one.
        Field thread = MessengerHub.class.getDeclaredField("messageSource");
        thread.setAccessible(true);
        // Three alternating rounds let a message bounce hub, client, hub, client; anything posted
        // to a looper after its turn waits for the next round.
        for (int i = 0; i < 3; i++) {
            shadowOf(((MessageThread) thread.get(hub)).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * replyTo is the sending client's reply messenger, so the hub can answer it. Passing null
     * sends with no reply address, as the background message does. Every send settles before
     * returning.
     */
    void send(int what, int arg1, ExperimentHelper from, Bundle data) throws Exception {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.replyTo = from == null ? null : from.replyTo;
        if (data != null) {
            msg.setData(data);
        }
        hub.getMessenger().send(msg);
        settle();
    }

    /**
     * Kind 1 from the other client, carrying OTHER_PID under the key the hub takes from
     * STRINGS[2], registers that client as the second process.
     */
    void registerOther() throws Exception {
        Bundle data = new Bundle();
        data.putInt(MessengerHub.STRINGS[2], OTHER_PID);
        send(1, 0, other, data);
    }

    @Test
    public void aClientRegistersAndGetsWhatTheHubSends() throws Exception {
        start();
        // The registration is acknowledged: the client drops what it kept.
        assertTrue(helper.bundles.isEmpty());

        // Foreground goes to one process at a time, until it goes to the background.
        send(4, Process.myPid(), helper, null);
        send(4, OTHER_PID, other, null);
        assertEquals(1, listener.starts);
        assertEquals(1, otherListener.stops);
        send(5, Process.myPid(), null, null);
        send(4, OTHER_PID, other, null);
        assertEquals(1, otherListener.starts);

        // A shared bundle reaches the registered clients, and is kept for later ones.
        Bundle shared = new Bundle();
        shared.putString("k", "v");
        // Kind 3 shares the bundle: helper keeps one copy, and the other client, registering
        // later, is handed the stored copy with "k" set to "v".
        send(3, 0, helper, shared);
        assertEquals(1, helper.bundles.size());
        registerOther();
        assertEquals("v", other.bundles.values().iterator().next().getString("k"));

        // An event goes to the other processes, not back to this one.
        hub.sendEvent("purchase", 42L);
        settle();
        assertEquals(Long.valueOf(42L), other.eventStartTimes.values().iterator().next());
        assertTrue(helper.eventStartTimes.isEmpty());
    }

    @After
    public void tearDown() {
        Apptimize.messengerBridge = null;
    }

    @Test
    public void aPartsReportReachesTheOtherProcesses() throws Exception {
        start();
        registerOther();
        // Going offline makes the monitor send an event whose time is its elapsed(); as with
        // sendEvent, it reaches only the other process's client.
        ConnectivityMonitor monitor = new ConnectivityMonitor(RuntimeEnvironment.getApplication(), null, new SessionProvider().load());
        monitor.updateOfflineState(true);
        settle();
        assertEquals(Long.valueOf(monitor.elapsed()), other.eventStartTimes.values().iterator().next());
        assertTrue(helper.eventStartTimes.isEmpty());
    }

    @Test
    public void stopReachesEveryClientOnceAndLaterOnes() throws Exception {
        start();
        // Unknown kinds go to the handlers' base class, which does nothing with them.
        send(99, 0, helper, null);
        // The same unknown kind is sent straight to the client's reply messenger, so the client's
        // handler is also shown to ignore it.
        Message unknown = Message.obtain();
        unknown.what = 99;
        helper.replyTo.send(unknown);
        settle();
        assertFalse(helper.disabled);

        // Kind 6 disables helper. A client that registers afterwards is disabled at once and is
        // handed no shared bundles.
        send(6, 0, helper, null);
        assertTrue(helper.disabled);
        registerOther();
        assertTrue(other.disabled);
        assertTrue(other.bundles.isEmpty());
    }
}
