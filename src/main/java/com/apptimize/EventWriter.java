/*
 * Collects event JSON in memory and writes the whole backlog to the cache store in one editor
 * commit. The backlog is cleared only after commit returns, so a failed write keeps the events for
 * the next flush.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/** Holds the queued events until they are written to the cache store. */
class EventWriter {
    private final CacheHandle cacheProvider;
    private final List<EventJson> backlog = new ArrayList<>();
    private boolean stopped;

    EventWriter(CacheHandle cacheProvider) {
        this.cacheProvider = cacheProvider;
    }

    synchronized void append(EventJson event) {
        if (!stopped) {
            backlog.add(event);
        }
    }

    synchronized int getBacklogCount() {
        return backlog.size();
    }

    synchronized void saveState(StorageEditor editor) {
        if (!backlog.isEmpty()) {
            editor.putExperiments(new ArrayList<>(backlog));
        }
    }

    synchronized void onCommitted() {
        backlog.clear();
    }

    synchronized void flush() {
        if (backlog.isEmpty()) {
            return;
        }
        StorageEditor editor = cacheProvider.getStore().createAccessor();
        boolean success = false;
        try {
            saveState(editor);
            editor.commit();
            success = true;
        } finally {
            // The editor is closed whether or not saving or committing throws.
            editor.close();
            if (success) {
                onCommitted();
            }
        }
    }

    synchronized void stop() {
        // Flushing comes first so queued events are written; once stopped, any later append is
        // dropped.
        flush();
        stopped = true;
    }
}
