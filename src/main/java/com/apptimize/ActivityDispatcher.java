package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityDispatcher {
    static final String logTag = ActivityDispatcher.class.getSimpleName();
    private final ActivityHolder activityHolder = new ActivityHolder();
    private final TaskDispatcher taskQueue = new TaskDispatcher(Threads.background);

    // Currently executing thread
    Thread runningThread = null;
    private boolean running = false;
    private Activity currentActivity = null;

    /**
     * Record which activity is in the foreground, and drain any events.
     */
    public void onActivityResumed(Activity activity) {
        activityHolder.onResumed(activity);
        runOnActivity();
    }

    /**
     * Record an activity has paused.
     */
    public void onActivityPaused(Activity activity) {
        activityHolder.onPaused(activity);
    }

    /**
     * Schedule a task to be run on a view's UI thread.
     */
    public void runOnView(final View view, final BaseTask task) {
        if (AppInfo.isMainThread()) {
            runWithThreadTracking(task);
        } else {
            view.post(wrapForUiThread(task));
        }
    }

    public void postToView(final View view, final BaseTask task) {
        view.post(wrapForUiThread(task));
    }

    private BaseTask wrapForUiThread(final BaseTask task) {
        return new ViewPostTask(this, task);
    }

    /**
     * Run a task on the current thread, taking care to record the thread as
     * active.
     *
     * Do not call this with blocking tasks, as it will stop future events from being
     * processed.
     */
    public synchronized void runWithThreadTracking(BaseTask task) {
        Thread previousThread = runningThread;
        runningThread = Thread.currentThread();
        boolean previousRunning = running;
        running = true;
        try {
            SafeRunner.run(logTag, task);
        } finally {
            runningThread = previousThread;
            running = previousRunning;
        }
    }

    /**
     * Runs the task some time in the future.
     */
    public void scheduleTask(BaseTask task) {
        enqueue(new ScheduledTask(this, task));
    }

    /**
     * Runs a task immediately.
     */
    public void runNow(BaseTask task) {
        runWithThreadTracking(new ImmediateTask(this, task));
    }

    /**
     * Dispatch an Action to the current activity.
     *
     * When called from the active thread the action runs directly; otherwise it is
     * queued and the current activity is asked to drain the queue.
     */
    public void dispatch(ActivityListener message) {
        if (running && runningThread == Thread.currentThread()) {
            try {
                if (LogWriter.tracer != null) {
                    LogWriter.tracer.begin(message);
                }

                message.onActivity(activityHolder.getActivity());
            } finally {
                if (LogWriter.tracer != null) {
                    LogWriter.tracer.end();
                }
            }
        } else {
            activityHolder.enqueue(message);
            runOnActivity();
        }
    }

    private void runOnActivity() {
        final Activity activity = activityHolder.getActivity();
        if(activity == null) {
            Logger.logWarning(logTag, strings[3]);
            return;
        }
        activity.runOnUiThread(new DrainTask(this, activity));
    }

    // Runs every queued action for the given activity, provided it is still the current one.
    synchronized void drainActivity(Activity oldActivity) {
        if(activityHolder.getActivity() != oldActivity) {
            Logger.logDebug(logTag, strings[0]);
            return;
        }

        Thread previousThread = runningThread;
        runningThread = Thread.currentThread();
        boolean previousRunning = running;
        running = true;
        final Activity previousActivity = currentActivity;
        currentActivity = oldActivity;
        try {
            ActivityListener message;
            while ((message = activityHolder.poll(oldActivity)) != null) {
                SafeRunner.run(logTag, new RunTaskOnActivityTask(this, message, oldActivity));
            }
        } finally {
            runningThread = previousThread;
            running = previousRunning;
            currentActivity = previousActivity;
        }
    }

    public void post(final BaseTask task) {
        dispatch(new ActivityListener() {
            @Override
            public void onActivity(Activity activity) {
                task.run();
            }
        });
    }

    public void cancelPending() {
        activityHolder.clear();
    }

    public void enqueue(BaseTask task) {
        taskQueue.dispatch(task);
    }

    public void assertMainThread() {
        if (SdkConfig.closed && runningThread != Thread.currentThread()) {
            Logger.logImportantError(logTag, strings[2]);
            throw new IllegalStateException(strings[1]);
        }
    }

    public void verifyActivity(Activity activity) {
        if (activityHolder.getActivity() != activity) {
            Logger.logImportantError(logTag, strings[5]);
            throw new IllegalStateException(strings[4]);
        }
    }

    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "", "", "", "", "" };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 13;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 113;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public void assertRunning() {
        assertMainThread();
        if (!running) {
            Logger.logImportantError(logTag, strings[6]);
            throw new IllegalStateException(strings[7]);
        }
    }
}
