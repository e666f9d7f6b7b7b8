/*
 * Holds the resumed activity and a first-in, first-out queue of listeners handed out only to that
 * activity; all methods lock the holder.
 */
package com.apptimize;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Queue;

class ActivityHolder {
    private final Queue<ActivityListener> queue = new LinkedList<ActivityListener>();
    private Activity activity;

    synchronized void onResumed(Activity activity) {
        this.activity = activity;
    }

    synchronized void onPaused(Activity activity) {
        // Identity check: a late pause from an older activity leaves the newer resumed one set.
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    synchronized Activity getActivity() {
        return activity;
    }

    synchronized void enqueue(ActivityListener action) {
        queue.add(action);
    }

    synchronized ActivityListener poll(Activity activity) {
        // Other activities get null and the queue is untouched; with none resumed, poll(null)
        // still takes from it.
        return activity == this.activity ? queue.poll() : null;
    }

    synchronized void clear() {
        queue.clear();
    }
}
