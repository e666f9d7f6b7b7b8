/*
 * Builds the analytics events of one session and posts them to its EventQueue, stamping each with
 * the current time, a per-instance session id and the latest user attributes. Participation and
 * enrollment data becomes JSON params, and serialization errors are logged rather than thrown. A
 * worker thread is started at construction; checkThread only logs when it is called from another
 * thread, and close stops the queue before it ends that thread. Queue counts and uploads read the
 * cache store through a session that is committed and then closed.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** Owns the analytics session: builds the events and hands them to its EventQueue. */
class SessionManager {
    static final String TAG = SessionManager.class.getSimpleName();
    static boolean handlerThreadEnabled = true;

    final AppConfig environment;
    final CacheHandle cacheProvider;
    final Handler worker;
    final EventWriter eventLog;
    /**
     * One random UUID per manager, so every event this instance prepares carries the same session
     * id.
     */
    final String session = UUID.randomUUID().toString();
    final EventQueue eventQueue;
    /**
     * Always replaced as a whole and never changed in place: both values ever assigned are
     * unmodifiable maps. Maps already attached to earlier events therefore keep their contents,
     * and volatile makes the swap visible to any thread.
     */
    private volatile Map<String, Object> attributes = Collections.emptyMap();

    SessionManager(AppConfig environment, CacheHandle cacheProvider) {
        this.environment = environment;
        this.cacheProvider = cacheProvider;
        // The thread starts here and lives until close quits its looper, so every SessionManager
        // owns a running thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        this.worker = new Handler(thread.getLooper());
        this.eventLog = new EventWriter(cacheProvider);
        // Created after every other field is set, since the queue is handed this manager.
        this.eventQueue = new EventQueue(this);
    }

    /**
     * Only logs when called from a thread other than the worker's; the call still goes ahead.
     */
    void checkThread() {
        if (Looper.myLooper() != worker.getLooper()) {
            Logger.logImportantError(TAG, Thread.currentThread().getName());
        }
    }

    void prepareEvent(BaseEvent event) {
        // Event time and wall time come from one clock reading, so they are equal on a freshly
        // prepared event.
        long now = System.currentTimeMillis();
        event.setEventTime(now);
        event.setWallTime(now);
        event.setSession(session);
        event.setAttributes(attributes);
    }

    /**
     * Gap events get only the attributes; their times and session are left as they already are.
     */
    void prepareGapEvent(GapEvent event) {
        event.setAttributes(attributes);
    }

    private void post(EventType type, String name, EventSource source, Map<String, Object> params) {
        // Name, params and source can each be null, because the attribute, participation and
        // enrollment posts pass nulls.
        ParamsEvent event = new ActivityTarget(type).setName(name).setParams(params).setSource(source).build();
        prepareEvent(event);
        eventQueue.postEvent(event, FlushReason.NONE);
    }

    void recordEvent(String name, EventSource source, Map<String, Object> properties) {
        post(EventType.EVENT, name, source, properties);
    }

    void recordAttributes(String name, Map<String, Object> attributes) {
        // The caller's map is copied before the event is posted, so this update and every later
        // event carry the new set, and later edits to the caller's map don't leak in.
        this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
        post(EventType.ATTRIBUTE_UPDATE, name, null, null);
    }

    void recordParticipation(TripleCounter participation) {
        Map<String, Object> params = new HashMap<>();
        // If the counter fails to serialize, the error is logged and the event still goes out
        // without a participation entry.
        try {
            params.put("participation", participation.toJson());
        } catch (JSONException e) {
            Logger.logError(TAG, "", e);
        }
        post(EventType.PARTICIPATION, null, null, params);
    }

    void syncEnrollments(Set<Long> enrolledTests, List<TripleCounter> participations) {
        post(EventType.ENROLLMENTS, null, null, enrollments(enrolledTests, participations));
    }

    void resetEnrollments(int testState, Set<Long> enrolledTests, List<TripleCounter> participations) {
        // Same params as syncEnrollments plus a state entry; for example, tests {5, 7} with state
        // 2 give the keys tests, participations and state.
        Map<String, Object> params = enrollments(enrolledTests, participations);
        params.put("state", testState);
        post(EventType.ENROLLMENTS, null, null, params);
    }

    /**
     * Returns a mutable map so resetEnrollments can add to it. The try wraps the whole loop, so a
     * JSON failure keeps the participations before the failing one and drops it and all that
     * follow.
     */
    private static Map<String, Object> enrollments(Set<Long> enrolledTests, List<TripleCounter> participations) {
        Map<String, Object> params = new HashMap<>();
        params.put("tests", new ArrayList<>(enrolledTests));
        List<Object> list = new ArrayList<>();
        try {
            for (TripleCounter participation : participations) {
                list.add(participation.toJson());
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "", e);
        }
        params.put("participations", list);
        return params;
    }

    void addOverrides(List<Component> overrides) {
        postItems(EventType.OVERRIDES_ADDED, overrides);
    }

    void removeOverrides(List<Component> overrides) {
        postItems(EventType.OVERRIDES_REMOVED, overrides);
    }

    private void postItems(EventType type, List<Component> items) {
        // Like post, but the event carries a component list instead of a name and params.
        ItemsEvent event = new FragmentTarget(type).setItems(items).build();
        prepareEvent(event);
        eventQueue.postEvent(event, FlushReason.NONE);
    }

    /** Events come before the source whitelist: they wait for it. */
    void handleUnfilteredEvent() {
        eventQueue.flush();
    }

    void setEnabledEventTypes(Set<EventSource> sources) {
        // A null set is ignored, and the queue keeps whatever release state it already has.
        if (sources != null) {
            eventQueue.scheduleRelease(sources);
        }
    }

    void setUserId(String userId) {
        eventQueue.postUserId(userId);
    }

    /**
     * Stored rows plus the writer's backlog; for example, 3 in the store and 2 still held by the
     * writer give 5. The session is closed in every case, even when counting throws before the
     * commit.
     */
    int countQueuedEvents() {
        CacheSession cacheSession = cacheProvider.getStore().openSession();
        try {
            int count = cacheSession.getQueuedCount();
            cacheSession.commit();
            return count + eventLog.getBacklogCount();
        } finally {
            cacheSession.close();
        }
    }

    boolean hasPendingChanges() {
        return countQueuedEvents() > 0;
    }

    List<JSONObject> getUploadables() {
        // The writer is flushed before the store is read; countQueuedEvents counts the writer's
        // backlog apart from the store.
        eventLog.flush();
        CacheSession cacheSession = cacheProvider.getStore().openSession();
        try {
            List<JSONObject> events = cacheSession.readEvents();
            cacheSession.commit();
            return events;
        } finally {
            cacheSession.close();
        }
    }

    /**
     * Hands both the uploaded batch and the connection to the queue, which deals with the
     * response.
     */
    void onUploaded(List<JSONObject> uploaded, HttpURLConnection connection) {
        eventQueue.postResponse(uploaded, connection);
    }

    void storeValue(String key, String value) {
        // Each write uses its own accessor, which is committed and then closed even if the put
        // throws.
        StorageEditor editor = cacheProvider.getStore().createAccessor();
        try {
            editor.put(key, value);
            editor.commit();
        } finally {
            editor.close();
        }
    }

    void close() {
        eventQueue.stop();
        // quitSafely lets messages that are already due run, then ends the worker thread; the
        // queue is stopped first.
        worker.getLooper().quitSafely();
    }
}
