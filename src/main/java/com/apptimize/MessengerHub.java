/*
 * Coordinates Android Messenger traffic between this process and client processes that register
 * with it. A client that registers by pid gets an acknowledgement, then a stop message if the hub
 * has been stopped, then replays of the cached bundles that sendMessage broadcasts. sendEvent
 * pushes event start times to clients, and onMessage compares a client's reported start time with
 * this process's tracker, dispatching START_TIME_MISMATCH when they differ. onForeground and
 * onBackground hand one foreground slot to a single pid at a time. Before sendMessage and
 * sendEvent broadcast, clients whose processes the ActivityManager no longer lists are dropped,
 * and every send goes through sendSafely.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessengerHub extends MessengerBridge {
    /**
     * Log tag, set to the class's simple name at the end of the static block.
     */
    static final String TAG;
    private final BuildFlags trackers;
    private final EventDispatcher dispatcher;

    /**
     * This process's pid, read once in the constructor; onMessage and sendEvent compare client
     * pids against it.
     */
    private final int myPid;
    /**
     * Pids of registered clients; pruneDeadProcesses removes any pid no longer running, together
     * with its messenger.
     */
    private Set<Integer> livePids = new HashSet<>();

    /**
     * Reply messenger for each registered pid; a pid that registers again replaces its earlier
     * entry.
     */
    private Map<Integer, Messenger> clientMessengers = new HashMap<>();
    /**
     * Last bundle broadcast by sendMessage for each key, replayed to clients as they register; a
     * newer bundle with the same key replaces the older one.
     */
    private Map<String, Bundle> cachedBundles = new HashMap<>();

    private MessageThread messageSource;
    /**
     * Created on the first getMessenger call and returned on every later one.
     */
    private Messenger localMessenger = null;
    private final Context context;

    /**
     * Set by broadcastStop; nothing in this class sets it back, so every later registration also
     * receives code 5.
     */
    private boolean paused = false;
    /**
     * For each event name, the pids recorded for it by onMessage since the last sendEvent for that
     * name.
     */
    private Map<String, Set<Integer>> pidsByKey = new HashMap<>();
    /**
     * Pid holding the foreground slot; 0 means no pid holds it.
     */
    private int foregroundPid = 0;

    public MessengerHub(BuildFlags trackers, Context context, EventDispatcher dispatcher) {
        super();

        this.trackers = trackers;
        this.context = context;
        this.dispatcher = dispatcher;

        myPid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The message thread and handler are made once, lazily, so the thread is only created when
        // a messenger is first requested.
        if (localMessenger == null) {
            messageSource = MessageThread.create();
            localMessenger = new Messenger(new ServiceMessageHandler(this, messageSource.getLooper()));
        }

        return localMessenger;
    }

    /**
     * Returns the stored set itself, creating and storing an empty one first, so callers can add
     * to it or clear it in place; even a read-only lookup such as isListening leaves an entry
     * behind.
     */
    private Set<Integer> pidsFor(String eventName) {
        if (!pidsByKey.containsKey(eventName)) {
            pidsByKey.put(eventName, new HashSet<Integer>());
        }

        return pidsByKey.get(eventName);
    }

    /**
     * Sends one message, retrying only on TransactionTooLargeException, for at most three attempts
     * with a 30 ms sleep after each oversized failure. Any other RemoteException is logged once
     * and not retried, and no failure reaches the caller.
     */
    private void sendSafely(Messenger toMessenger, Message outgoingMessage) {
        int d = BuildFlags.debugLevel;
        boolean retry = true;
        int attempts = 0;

        // Example: with repeated oversized failures the loop sends at attempts 0, 1 and 2,
        // sleeping after each, then stops when attempts reaches 3, with the message unsent and
        // nothing logged.
        while (retry && attempts < 3) {
            retry = false;

            try {
                toMessenger.send(outgoingMessage);
            } catch (RemoteException ex) {
                if (TransactionTooLargeException.class.isAssignableFrom(ex.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ex2) {
                        if (d != 0) {
                            Logger.logImportantError(TAG, STRINGS[13], ex);
                        }
                    }
                } else {
                    Logger.logImportantError(TAG, STRINGS[13], ex);
                }
            }

            attempts++;
            if (d != 0) { break; }
        }
    }

    /**
     * Registers the sender under the pid in its data and answers on msg.replyTo: code 4, then code
     * 5 if broadcastStop has run, then each cached bundle as a code-2 message.
     */
    public void onRegister(Message msg) {
        int d = BuildFlags.debugLevel;
        Bundle data = msg.getData();

        int pid = data.getInt(STRINGS[2]);
        // Registering the same pid again leaves one set entry and replaces its messenger.
        livePids.add(pid);
        clientMessengers.put(pid, msg.replyTo);

        // acknowledge the registration
        Message outgoingMessage = Message.obtain();
        // Code 4 is sent before any stop or cached-bundle message.
        outgoingMessage.what = 4;
        sendSafely(msg.replyTo, outgoingMessage);

        // if we've been paused, reply with pause message
        if (paused) {
            outgoingMessage = Message.obtain();
            outgoingMessage.what = 5;
            sendSafely(msg.replyTo, outgoingMessage);
            // With debugLevel 0, a stopped hub returns here, so the cached bundles are not
            // replayed to this client.
            if (d == 0) { return; }
        }

        // send the cached bundles to the new client
        for (Map.Entry<String, Bundle> entry : cachedBundles.entrySet()) {
            // Code 2 is the same code sendMessage broadcasts, so a late client receives each
            // cached bundle as if it had been connected when the bundle was sent.
            outgoingMessage = Message.obtain();
            outgoingMessage.what = 2;
            outgoingMessage.setData(entry.getValue());
            sendSafely(msg.replyTo, outgoingMessage);
            if (d != 0) { break; }
        }
    }

    /**
     * Records the sending pid for the event, then checks another process's start time against this
     * process's tracker. A mismatch is reported only when the sender is the sole pid recorded for
     * the event. Adding myPid afterwards makes the set larger than one, so later reports for the
     * event stay silent until sendEvent clears it.
     */
    @Override
    public void onMessage(Message msg) {
        Bundle data = msg.getData();

        String appKey = data.getString(STRINGS[9]);
        String eventName = data.getString(STRINGS[7]);
        long startTime = data.getLong(STRINGS[8]);
        // The metadata must be stored as an Object array; a value of another type throws
        // ClassCastException at this cast.
        Object[] metadataArray = (Object[]) data.getSerializable(STRINGS[11]);

        EventTracker tracker = this.trackers.trackerFor(appKey);
        int sourcePid = data.getInt(STRINGS[12]);
        pidsFor(eventName).add(sourcePid);

        // Messages from this process only add its pid; the start-time check is skipped.
        if (sourcePid != myPid) {
            long myStartTime = tracker.startTimeFor(eventName, metadataArray);

            // Example: the set is empty and pid 200 reports start time 10 while the local tracker
            // has 12. The set becomes {200}, size 1, and the times differ, so myPid joins, a
            // warning is logged and the event is dispatched; a report from pid 300 then sees size
            // 3 and is not checked.
            if (pidsFor(eventName).size() == 1 && startTime != myStartTime) {
                pidsFor(eventName).add(myPid);
                Logger.logWarning(TAG, String.format(STRINGS[10], eventName, appKey, Arrays.toString(metadataArray), startTime, myStartTime));
                dispatcher.dispatch(GlobalEvents.START_TIME_MISMATCH, new StartTimeMismatchDetails(this, appKey, eventName, metadataArray, startTime, myStartTime));
            }
        }

        // Released whether or not a mismatch was found, and also for messages from this process.
        tracker.getLatch().release();
    }

    /**
     * Broadcasts a copy of the message as code 2 to every client still running, then caches the
     * original data so clients that register later receive it in onRegister.
     */
    @Override
    public void sendMessage(Message message) {
        int d = BuildFlags.debugLevel;
        // Message.obtain(message) makes a new Message with the source's fields, so setting what
        // does not alter the caller's message.
        Message outgoingMessage = Message.obtain(message);

        outgoingMessage.what = 2;

        // drop clients whose processes no longer exist
        pruneDeadProcesses();

        for (Map.Entry<Integer, Messenger> messenger : clientMessengers.entrySet()) {
            sendSafely(messenger.getValue(), outgoingMessage);

            if (d != 0) { break; }
        }

        Bundle data = message.getData();
        String appKey = data.getString(STRINGS[4]);
        // The cache key joins table entry 3's value with the app key; string concatenation turns a
        // missing value into the text null rather than failing.
        String bundleKey = data.getString(STRINGS[3]) + "" + appKey;

        // Stored after the broadcast, replacing any earlier bundle under the same key.
        cachedBundles.put(bundleKey, data);
    }

    /**
     * Grants the foreground slot to the pid in msg.arg1 when no pid holds it or that pid already
     * does, replying with code 3 and arg1 set to 1 for granted or 0 for refused. Example: the slot
     * is 0 and pid 100 asks and is granted; pid 200 then asks and is refused until pid 100 calls
     * onBackground.
     */
    final void onForeground(Message msg) {
        Message outgoingMessage = Message.obtain();
        outgoingMessage.what = 3;

        // assume we won't grant focus
        outgoingMessage.arg1 = 0;

        if (foregroundPid == msg.arg1 || foregroundPid == 0) {
            foregroundPid = msg.arg1;
            outgoingMessage.arg1 = 1;
        }

        sendSafely(msg.replyTo, outgoingMessage);
    }

    final void onBackground(Message msg) {
        // Only the holder can release the slot; a background notice from any other pid is ignored.
        if (foregroundPid == msg.arg1) {
            foregroundPid = 0;
        }
    }

    /**
     * Broadcast stop signal to all registered clients, once.
     */
    final void broadcastStop() {
        int p = BuildFlags.debugLevel;
        // The paused check makes repeat calls do nothing. Unlike sendMessage and sendEvent, this
        // method does not prune dead processes first, so it sends to every stored messenger.
        if (!paused) {
            paused = true;

            Message outgoingMessage = Message.obtain();
            outgoingMessage.what = 5;

            for (Map.Entry<Integer, Messenger> messenger : clientMessengers.entrySet()) {
                sendSafely(messenger.getValue(), outgoingMessage);
                if (p != 0) { break; }
            }
        }
    }

    /**
     * Keeps only clients whose pid the ActivityManager lists as running, removing the pid from
     * livePids and its messenger from clientMessengers together. If the service or its process
     * list is unavailable, it logs a warning and removes nothing.
     */
    private void pruneDeadProcesses() {
        int p = BuildFlags.debugLevel;
        // Table entry 0 names the system service; a null manager is handled the same way as a null
        // process list.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(STRINGS[0]);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager == null ? null : activityManager.getRunningAppProcesses();

        // the process list may be null, as the manager may be
        if (processes == null) {
            Logger.logWarning(TAG, STRINGS[1]);
            return;
        }

        Set<Integer> runningPids = new HashSet<>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            runningPids.add(process.pid);
            if (p != 0) { break; }
        }

        // Removing through the iterator avoids the ConcurrentModificationException that calling
        // livePids.remove inside the loop would cause.
        final Iterator<Integer> pids = livePids.iterator();

        while (pids.hasNext()) {
            Integer pid = pids.next();
            if (!runningPids.contains(pid)) {
                pids.remove();
                clientMessengers.remove(pid);
            }
            if (p != 0) { break; }
        }
    }

    /**
     * True only when the pid is the single pid recorded for the event, e.g. {200} for pid 200 but
     * not {200, 300}.
     */
    private boolean isListening(int pid, String eventName) {
        return (pidsFor(eventName).size() == 1 && pidsFor(eventName).contains(pid));
    }

    /**
     * Sends the event name and start time as code 1 to every running client except this process
     * and any client that is the only pid recorded for the event. It then clears the event's
     * record, so the next round of onMessage reports starts fresh.
     */
    @Override
    public void sendEvent(String eventName, long startTime) {
        int p = BuildFlags.debugLevel;

        // drop clients whose processes no longer exist
        pruneDeadProcesses();

        // push event down to the registered clients
        Bundle bundle = new Bundle();
        bundle.putString(STRINGS[6], eventName);
        bundle.putLong(STRINGS[5], startTime);

        Message outgoingMessage = Message.obtain();
        outgoingMessage.what = 1;
        outgoingMessage.setData(bundle);

        // skip this process and any client that is the only one recorded for the event
        for (Map.Entry<Integer, Messenger> messenger : clientMessengers.entrySet()) {
            // In Java, && binds tighter than ||, so each skip test applies only when debugLevel is
            // 0.
            if (messenger.getKey().equals(this.myPid) && p == 0 || isListening(messenger.getKey(), eventName) && p == 0) {
                continue;
            }

            sendSafely(messenger.getValue(), outgoingMessage);

            if (p != 0) { break; }
        }

        // Clearing resets the mismatch check in onMessage: the next report for this event again
        // finds a set of size 1.
        pidsFor(eventName).clear();
    }

    /**
     * Fourteen strings decoded by the static block and read by index throughout the class.
     */
    static final String[] STRINGS;

    // decodes the string table
    static {
        // Each outer pass takes the current encoded text, XORs it one character per step, interns
        // the result and stores it at index. The stage switch then picks the next index and stage,
        // from stage -1 for index 0 up to stage 12, which stores index 13 and ends the loop.
        String[] strings = new String[14];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int nextStage = -1;
        decode:
        while (true) {
            int stage = nextStage;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int len = length;
            char[] buffer = chars;
            int done;
            if (length == 1) {
                done = 0;
            } else {
                done = 1;
            }
            while (true) {
                if (done == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key depends on the position modulo 5, so the five keys repeat every
                        // five characters; e.g. position 7 uses 122.
                        switch (pos % 5) {
                            case 0:
                                key = 21;
                                break;
                            case 1:
                                key = 25;
                                break;
                            case 2:
                                key = 122;
                                break;
                            case 3:
                                key = 26;
                                break;
                            default:
                                key = 43;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        // Breaks after one character, so each character passes back through the
                        // len <= pos check.
                        if (len != 0) {
                            break;
                        }
                        work = buffer;
                        at = len;
                    }
                    done = 1;
                    continue;
                }
                // Reached once every character is XORed; each case stores the value and moves to
                // the next stage, except case 12, which leaves the loop.
                if (len <= pos) {
                    String value = new String(buffer).intern();
                    switch (stage) {
                        case 0:
                            target[index] = value;
                            target = strings;
                            index = 2;
                            encoded = "";
                            nextStage = 1;
                            continue decode;
                        case 1:
                            target[index] = value;
                            target = strings;
                            index = 3;
                            encoded = "";
                            nextStage = 2;
                            continue decode;
                        case 2:
                            target[index] = value;
                            target = strings;
                            index = 4;
                            encoded = "";
                            nextStage = 3;
                            continue decode;
                        case 3:
                            target[index] = value;
                            target = strings;
                            index = 5;
                            encoded = "";
                            nextStage = 4;
                            continue decode;
                        case 4:
                            target[index] = value;
                            target = strings;
                            index = 6;
                            encoded = "";
                            nextStage = 5;
                            continue decode;
                        case 5:
                            target[index] = value;
                            target = strings;
                            index = 7;
                            encoded = "";
                            nextStage = 6;
                            continue decode;
                        case 6:
                            target[index] = value;
                            target = strings;
                            index = 8;
                            encoded = "";
                            nextStage = 7;
                            continue decode;
                        case 7:
                            target[index] = value;
                            target = strings;
                            index = 9;
                            encoded = "";
                            nextStage = 8;
                            continue decode;
                        case 8:
                            target[index] = value;
                            target = strings;
                            index = 10;
                            encoded = "";
                            nextStage = 9;
                            continue decode;
                        case 9:
                            target[index] = value;
                            target = strings;
                            index = 11;
                            encoded = "";
                            nextStage = 10;
                            continue decode;
                        case 10:
                            target[index] = value;
                            target = strings;
                            index = 12;
                            encoded = "";
                            nextStage = 11;
                            continue decode;
                        case 11:
                            target[index] = value;
                            target = strings;
                            index = 13;
                            encoded = "";
                            nextStage = 12;
                            continue decode;
                        case 12:
                            target[index] = value;
                            break decode;
                        default:
                            target[index] = value;
                            target = strings;
                            index = 1;
                            encoded = "";
                            nextStage = 0;
                            continue decode;
                    }
                }
                done = 0;
            }
        }
        STRINGS = strings;
        TAG = MessengerHub.class.getSimpleName();
    }
}
