/*
 * Event sink that moves event work onto the session manager's worker. The public post methods only
 * wrap their arguments in tasks and post them. The package-private handlers do the work, and where
 * they call checkThread they expect the session manager's thread. Each accepted event goes through
 * enqueueEvent, which stamps the current user id and a timestamp. It then either holds the event
 * in deferredEvents while deferring is set, or passes it to sendEvent, which numbers it and
 * appends its JSON to the event log. reserveSlots limits queued plus deferred events, and
 * processResponse removes delivered entries and commits state under the event log's lock.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventQueue implements EventSink {
    private Handler handler;

    /**
     * Count of events written to the log and not yet removed from the store. processResponse
     * recounts it after each response.
     */
    private int queuedCount;
    /**
     * Once set, reserveSlots rejects every request until processResponse sees an empty queue.
     */
    private boolean overflowed;
    private String currentUserId;
    /**
     * Holds the most recently requested id. It differs from currentUserId while a swap could not
     * reserve slots, and processResponse retries it.
     */
    private String pendingUserId;
    /**
     * Number given to the last sent event. sendEvent hands out the next one.
     */
    private long sequenceNumber;
    /**
     * Time given to the newest event, used for ordering timestamps and for detecting gaps.
     */
    private long lastEventTime;
    /**
     * Attributes of the previous event, compared by checkAttributes.
     */
    private Map<String, Object> lastAttributes;
    private volatile boolean stopped;  // If set, later events and user id changes are ignored.
    /**
     * While true, enqueued events are collected in deferredEvents and wait for releaseDeferred.
     */
    boolean deferring;
    private List<BaseEvent> deferredEvents;
    /**
     * True when the last accepted event was PAUSED, so a repeated PAUSED is dropped.
     */
    private boolean lastWasPaused;
    /**
     * Holds the latch of the active pause, or null. compareAndSet keeps at most one pause active.
     */
    AtomicReference<CountDownLatch> drainLatch;
    final SessionManager sessionManager;
    final EventSink sink;
    /**
     * Message strings, a response header name and a date pattern, indexed by use and filled by the
     * static initializer.
     */
    private static final String[] STRINGS;

    // Decodes the XOR-masked string constants.
    static {
        // Each pass of the decode loop transforms source and stores the result at slot, and the
        // switch on currentStep then chooses the next slot. step starts at -1, so the default
        // branch fills slot 0 first, and case 6 fills slot 7 and publishes the array.
        String[] decoded = new String[8];
        String[] target = decoded;
        int slot = 0;
        String source = "";
        int step = -1;
        decode: while (true) {
            int currentStep = step;
            char[] chars = source.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char c = work[at];
                        int key;
                        // The key depends only on pos % 5, so positions 0, 5 and 10 share the same
                        // key.
                        switch (pos % 5) {
                            case 0:
                                key = 95;
                                break;
                            case 1:
                                key = 108;
                                break;
                            case 2:
                                key = 30;
                                break;
                            case 3:
                                key = 114;
                                break;
                            default:
                                key = 61;
                                break;
                        }
                        work[at] = (char) (c ^ key);
                        pos++;
                        // end is nonzero here, so one character is transformed per pass before the
                        // end check runs again.
                        if ((end = end) != 0) {
                            break;
                        }
                        work = buffer;
                        at = end;
                    }
                    state = 1;
                    continue;
                }
                if ((end = end) <= pos) {
                    String value = new String(buffer).intern();
                    int endCopy = end;
                    switch (currentStep) {
                        case 0:
                            target[slot] = value;
                            target = decoded;
                            slot = 2;
                            source = "";
                            step = 1;
                            continue decode;
                        case 1:
                            target[slot] = value;
                            target = decoded;
                            slot = 3;
                            source = "";
                            step = 2;
                            continue decode;
                        case 2:
                            target[slot] = value;
                            target = decoded;
                            slot = 4;
                            source = "";
                            step = 3;
                            continue decode;
                        case 3:
                            target[slot] = value;
                            target = decoded;
                            slot = 5;
                            source = "";
                            step = 4;
                            continue decode;
                        case 4:
                            target[slot] = value;
                            target = decoded;
                            slot = 6;
                            source = "";
                            step = 5;
                            continue decode;
                        case 5:
                            target[slot] = value;
                            target = decoded;
                            slot = 7;
                            source = "";
                            step = 6;
                            continue decode;
                        case 6:
                            target[slot] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            target[slot] = value;
                            target = decoded;
                            slot = 1;
                            source = "";
                            step = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    EventQueue(SessionManager sessionManager) {
        this.handler = null;

        this.sessionManager = sessionManager;
        // sink always points at this instance.
        sink = this;

        // Initialize non-nullable fields to zeros.
        stopped = false;
        lastEventTime = 0;
        sequenceNumber = 0;
        queuedCount = 0;
        overflowed = false;
        currentUserId = null;
        pendingUserId = currentUserId;
        drainLatch = new AtomicReference<>(null);
        lastWasPaused = false;
        deferring = false;
        deferredEvents = new ArrayList<>();
        // Posted only after every field is set, since the worker may run the refresh task at once.
        scheduleInit();
    }

    private void scheduleInit() {
        // Disabled settings skip the refresh task entirely.
        if (sessionManager.environment.getSettings().isEnabled()) {
            sessionManager.worker.post(new SessionRefreshTask(this));
        }
    }

    /**
     * Reads the persisted session JSON and the queued count from a cache session, and commits the
     * session before restoring anything. Only when JSON is present are the sequence number, last
     * event time, attributes, queued count and both user ids restored. A JSONException is logged,
     * and fields read before it stay restored. The thread policy is put back in finally.
     */
    void loadStoredState() {
        // The saved session state is read synchronously, so disk access is allowed here.
        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            CacheSession cacheSession = sessionManager.cacheProvider.getStore().openSession();
            try {
                JSONObject json = cacheSession.readState();
                int queuedCount = cacheSession.getQueuedCount();
                cacheSession.commit();

                if (json != null) {
                    // Restore state from the saved session:
                    sequenceNumber = EventJson.readSequenceNumber(json);
                    lastEventTime = EventJson.readTimestamp(json);
                    // The attributes are copied into an unmodifiable map so that checkAttributes
                    // compares against a fixed snapshot.
                    lastAttributes = Collections.unmodifiableMap(
                            new HashMap<String, Object>(EventJson.readAttributes(json))
                    );
                    this.queuedCount = queuedCount;
                    currentUserId = EventJson.readUserId(json);
                    // Both ids start equal, so no user change is pending after a restore.
                    pendingUserId = currentUserId;
                }
            } catch (JSONException e) {
                Logger.logImportantError(SessionManager.TAG, STRINGS[2], e);
            } finally {
                cacheSession.close();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Stops the EventQueue. Events, user id changes and gaps handled afterwards are ignored.
     */
    @Override
    public synchronized void stop() {
        // Only the first call stops the event log; later calls do nothing.
        if (!stopped) {
            stopped = true;
            sessionManager.eventLog.stop();
        }
    }

    @Override
    public synchronized boolean isStopped() { return stopped; }

    // Blocks the worker until resumeQueue() is called.
    @Override
    public void pauseQueue() {
        CountDownLatch latch = new CountDownLatch(1);
        // If a pause is already active, compareAndSet fails and the new latch is dropped, so two
        // pauses need only one resume.
        if (drainLatch.compareAndSet(null, latch)) {
            sessionManager.worker.post(new AwaitLatchTask(this, latch));
        }
    }

    @Override
    public void resumeQueue() {
        // getAndSet clears the slot so the next pauseQueue can install a latch. Resuming with no
        // active pause does nothing.
        CountDownLatch latch = drainLatch.getAndSet(null);
        if (latch != null) latch.countDown();
    }

    /** Queues a user id change as a transition event. */
    @Override
    public void postUserId(final String userId) {
        sessionManager.worker.post(new UserRegistrationTask(this, userId));
    }

    @Override
    public void postEvent(BaseEvent event, FlushReason flush) {
        sessionManager.worker.post(new AddEntryTask(this, event, flush));
    }

    @Override
    public void postResponse(List<JSONObject> responses, HttpURLConnection connection) {
        sessionManager.worker.post(new PostedEntriesTask(this, responses, connection));
    }

    void applyUserId(String userId) {
        if (stopped) return;

        // Stored before the slot check, so a rejected swap stays pending for processResponse to
        // retry.
        pendingUserId = userId;

        // Record the swap if the new user is different.
        if (!MiscUtils.safeEquals(currentUserId, userId)) {
            // Two slots are needed, one per event. The start event is enqueued while currentUserId
            // still holds the old id, so enqueueEvent stamps it with the old user. The end event
            // is stamped with the new user.
            if (reserveSlots(2)) {
                UserStartEvent now = UserStartEventFactory.create();
                now.setNewUserId(userId);
                sessionManager.prepareEvent(now);
                enqueueEvent(now);

                String oldUserId = currentUserId;
                currentUserId = userId;

                UserEndEvent old = UserEndEventFactory.create();
                old.setPreviousUserId(oldUserId);
                sessionManager.prepareEvent(old);
                enqueueEvent(old);
            }
        }
    }

    void handleEvent(BaseEvent event, FlushReason flush) {
        sessionManager.checkThread();
        if (stopped) return;

        // Attributes are checked, and lastAttributes updated, even for a PAUSED event that is
        // dropped below.
        checkAttributes(event);

        // Detection of redundant paused events to determine pause/resume events.
        boolean nowPaused = event.getType() == EventType.PAUSED;
        // Example: PAUSED, PAUSED, RESUMED keeps the first PAUSED, drops the second and keeps
        // RESUMED. A dropped event returns before lastWasPaused is updated.
        if (nowPaused && lastWasPaused) {
            Logger.logDebug(SessionManager.TAG, STRINGS[0]);
            return;
        }
        lastWasPaused = nowPaused;

        // Reserve two slots so the overflow marker still fits.
        if (reserveSlots(2)) {
            // The gap is enqueued first, so it takes the lower sequence number.
            backfillGap(event);
            enqueueEvent(event);
            // Only an IMMEDIATE flush reason flushes the log straight away.
            if (flush == FlushReason.IMMEDIATE) {
                sessionManager.eventLog.flush();
            }
        }
    }

    // Fills in required data, then defers or sends the event.
    private void enqueueEvent(BaseEvent event) {
        // The user id is taken at enqueue time, so a deferred event keeps the id that was current
        // when it was queued.
        event.setUserId(currentUserId);
        assignTimestamp(event);

        // A deferred event receives its timestamp now, but its sequence number only when it is
        // released.
        if (deferring) {
            deferredEvents.add(event);
            // With EventJson.passThrough set, the event is both deferred and sent.
            if (!EventJson.passThrough) return;
        }
        sendEvent(event);
    }

    /**
     * Example: with sequenceNumber 41, the event gets 42 and the counter becomes 42.
     */
    private void sendEvent(BaseEvent event) {
        // Patch up the sequence number.
        event.setSequenceNumber(sequenceNumber + 1);
        sequenceNumber++;

        sessionManager.eventLog.append(event.toJson());
        queuedCount++;
    }

    /**
     * Logs a local error when a non-ATTRIBUTE_UPDATE event carries attributes that differ from the
     * previous event's. Nothing is checked while lastAttributes is null. The new map is kept
     * whether or not it matched, so a change is reported once.
     */
    private void checkAttributes(BaseEvent event) {
        sessionManager.checkThread();
        Map<String, Object> attr = event.getAttributes();
        if (lastAttributes != null && !ValueComparator.mapsEqual(attr, lastAttributes)) {
            if ((event.getType() != EventType.ATTRIBUTE_UPDATE)) {
                Logger.logLocalError(SessionManager.TAG, STRINGS[1]);
            }
        }
        lastAttributes = attr;
    }

    private boolean reserveSlots(int count) {
        int writeCount = queuedCount + deferredEvents.size();
        // Example: with 997 queued and 2 deferred, writeCount is 999. A request for 2 gives 1001,
        // which exceeds 1000, so an overflow event with count 999 is enqueued and false is
        // returned. A request for 1 gives exactly 1000 and succeeds.
        if (overflowed || writeCount + count > 1000) {
            if (overflowed) {
                // Only one overflow marker is written until the flag is cleared.
                return false;
            } else {
                // Insert the overflow marker now that the queue is full.
                OverflowEvent overflow = OverflowEventFactory.create();
                sessionManager.prepareEvent(overflow);
                overflow.setEventCount(writeCount);
                enqueueEvent(overflow);
                // This is set after the marker is enqueued. From then on, user swaps and response
                // events are rejected as well.
                overflowed = true;
                return false;
            }
        }

        return true;
    }

    // Records a time frame when the event is at least a minute older than the last event time.
    private void backfillGap(BaseEvent event) {
        // Example: with lastEventTime 100000, an event recorded at 40000 triggers a gap, but one
        // recorded at 40001 does not.
        if (event.getRecordedTime() <= lastEventTime - 60000) {
            sendGap(event.getRecordedTime(), event.getWallTime());
        }
    }

    // Ensures that each event in a session has a unique, monotonically-increasing timestamp.
    private void assignTimestamp(BaseEvent event) {
        // Example: with lastEventTime 500, a recorded time of 500 gets 501, and a recorded time of
        // 700 keeps 700.
        if (event.getRecordedTime() > lastEventTime) {
            event.setTimestamp(event.getRecordedTime());
            lastEventTime = event.getRecordedTime();
            // With EventJson.passThrough set, execution continues and the newer event ends up with
            // its recorded time plus one.
            if (!EventJson.passThrough) return;
        }
        // Events at or before the last time get the next millisecond.
        event.setTimestamp(lastEventTime + 1);
        lastEventTime = lastEventTime + 1;

    }

    // Emits a time frame event from just after the last event time up to the given time.
    private void sendGap(long gapEndTime, long wallTime) {
        if (stopped) return;

        GapEvent gap = GapEventFactory.create();
        sessionManager.prepareGapEvent(gap);
        gap.setEventTime(gapEndTime);
        gap.setWallTime(wallTime);
        gap.setSession(sessionManager.session);
        long startTime = lastEventTime + 1;
        // lastEventTime is moved to one before gapEndTime before the gap is enqueued, so later
        // timestamps continue from the gap end instead of the older last time.
        lastEventTime = gapEndTime - 1;
        gap.setStartTime(startTime)
            .setEndTime(gapEndTime);
        enqueueEvent(gap);
    }

    /**
     * Empty input returns before the store is touched. All steps run under the event log's lock
     * with one storage editor, so the removal, the new events and the saved state commit together.
     */
    public void processResponse(final List<JSONObject> entries, HttpURLConnection connection) {
        sessionManager.checkThread();
        if (entries.size() == 0) return;

        // Saved so the overflow flag can be restored afterwards.
        final boolean cancelledOverflow = overflowed;

        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            CacheStore store = sessionManager.cacheProvider.getStore();

            boolean success = false;
            synchronized (sessionManager.eventLog) {
                StorageEditor storageEditor = store.createAccessor();
                try {
                    // 1. Take the posted entries out of the store.
                    storageEditor.putRecords(entries);

                    // Recount the queued events.
                    queuedCount = storageEditor.getQueuedCount() + sessionManager.eventLog.getBacklogCount();
                    // An empty queue is the only place where overflowed is cleared, which lets new
                    // events be accepted again.
                    if (queuedCount == 0) {
                        overflowed = false;
                    }

                    // 2. Record a response event.
                    if (reserveSlots(1)) {
                        enqueueEvent(buildResponseEvent(entries, connection));
                    }

                    // 3. Apply a pending user id after the response event.
                    if (!MiscUtils.safeEquals(pendingUserId, currentUserId)) {
                        // applyUserId may fail to reserve slots again, which leaves the id pending
                        // for the next response.
                        applyUserId(pendingUserId);
                    }

                    // 4. Save the session state.
                    sessionManager.eventLog.saveState(storageEditor);

                    // 5. Commit.
                    storageEditor.commit();
                    success = true;
                } finally {
                    storageEditor.close();
                    // On failure, overflowed returns to its value from before the call, undoing a
                    // clear made during the recount.
                    if (success) {
                        sessionManager.eventLog.onCommitted();
                        if (EventJson.passThrough) {
                            // With passThrough set, the flag is restored even after a successful
                            // commit.
                            overflowed = cancelledOverflow;
                        }
                    } else {
                        // Back out the change.
                        overflowed = cancelledOverflow;
                    }
                    // Runs whether or not the commit succeeded, and replaces the count computed
                    // inside the try.
                    queuedCount = sessionManager.countQueuedEvents();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * Uses the first and last entries' sequence numbers and a server time parsed from a response
     * header. Each value that cannot be read is logged and stays -1. The list must be non-empty,
     * which processResponse checks first.
     */
    private BaseEvent buildResponseEvent(List<JSONObject> entries, HttpURLConnection connection) {
        sessionManager.checkThread();
        long firstSeq = -1;
        long lastSeq = -1;
        try {
            firstSeq = EventJson.readSequenceNumber(entries.get(0));
            lastSeq = EventJson.readSequenceNumber(entries.get(entries.size() - 1));
        } catch (JSONException e) {
            Logger.logImportantError(SessionManager.TAG, STRINGS[4], e);
        }
        long dateHeader = -1;
        // STRINGS[3] names the header. A missing header logs STRINGS[6] and leaves the server time
        // at -1.
        String dateHeaderString = connection.getHeaderField(STRINGS[3]);
        if (dateHeaderString == null) {
            Logger.logInfo(SessionManager.TAG, STRINGS[6]);
        } else {
            try {
                // STRINGS[5] is the SimpleDateFormat pattern, parsed with the default locale.
                dateHeader = new SimpleDateFormat(STRINGS[5]).parse(dateHeaderString).getTime();
            } catch (ParseException e) {
                Logger.logError(SessionManager.TAG, STRINGS[7] + dateHeaderString, e);
                if (EventJson.passThrough) {
                    Logger.logInfo(SessionManager.TAG, STRINGS[6]);
                }
            }
        }

        ResponseEvent response = ResponseEventFactory.create();
        sessionManager.prepareEvent(response);
        return response.setServerTime(dateHeader)
                .setFirstSequence(firstSeq)
                .setLastSequence(lastSeq);
    }

    @Override
    public void flush() {
        sessionManager.worker.post(new MarkReadyTask(this));
    }

    @Override
    public void scheduleRelease(Set<EventSource> sources) {
        sessionManager.worker.post(new WhitelistApplyTask(this, sources));
    }

    /**
     * Does nothing unless deferring is set. It clears the flag, then sends deferred events whose
     * source is null or listed in sources, in queue order, so their sequence numbers follow
     * enqueue order. Unlisted events are dropped when the list is cleared, and the log is then
     * flushed.
     */
    void releaseDeferred(Set<EventSource> sources) {
        if (!deferring) return;
        deferring = false;
        for (BaseEvent event : deferredEvents) {
            EventSource s = event.getSource();
            if (s == null || sources.contains(s) || EventJson.passThrough) {
                sendEvent(event);
                // With passThrough set, the first deferred event is sent and the loop stops.
                if (EventJson.passThrough) {
                    break;
                }
            }
        }
        deferredEvents.clear();
        sessionManager.eventLog.flush();
    }

    /**
     * Starts one LooperThread on first use and keeps a Handler on its looper. It then posts a
     * ReleaseLatchTask with a latch and waits on that latch. Does nothing when handler threads are
     * disabled.
     */
    void ensureHandlerThread() {
        // First, get a handler...
        if (SessionManager.handlerThreadEnabled) {
            if (handler == null) {
                LooperThread t = new LooperThread(this);
                t.start();
                this.handler = new Handler(t.getLooper());
            }

            // Then block until the handler thread has run a task.
            {
                CountDownLatch latch = new CountDownLatch(1);
                this.handler.post(new ReleaseLatchTask(this, latch));
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Interrupts are ignored.
                }
            }
        }

    }

}
