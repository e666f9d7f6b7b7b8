/*
 * Starts and stops the library's work by submitting sync and shutdown tasks to the shared dispatch
 * executor. It also keeps a set of metadata flags, guarded by its own lock. The constructor
 * attaches storage to the context, so storage can be used before start runs. reload simply calls
 * start again, and refresh sets READY from the library's status and settings.
 */
package com.apptimize;

import android.content.Context;

import java.util.EnumSet;

/** Runs the library's settings and metadata state on the library's thread. */
class SdkController implements FeatureSet {
    static final String logTag = SdkController.class.getSimpleName();
    final ConfigStorage storage;
    private final AppConfig env;
    /**
     * Changed only while the instance lock is held; getFlags hands out a copy.
     */
    private final EnumSet<MetadataFlag> flags = EnumSet.noneOf(MetadataFlag.class);

    SdkController(Context context, AppConfig env) {
        this.env = env;
        this.storage = env.storage;
        storage.attach(context);
    }

    void start() {
        // The task is submitted rather than run, so start returns at once; each call submits
        // another task.
        Threads.dispatchExecutor.submit(new SyncAndRefreshTask(this, env));
    }

    /** The dashboard changed the app's features: sync and refresh again. */
    @Override
    public void reload() {
        start();
    }

    void stop() {
        Threads.dispatchExecutor.submit(new ShutdownTask(this));
    }

    synchronized EnumSet<MetadataFlag> getFlags() {
        return EnumSet.copyOf(flags);
    }

    /**
     * Flags are applied in argument order, so a flag named twice ends with its last setting; for
     * example, (READY, true, READY, false) leaves READY off.
     */
    synchronized void setFlags(MetadataFlag first, boolean firstOn, MetadataFlag second, boolean secondOn, MetadataFlag third, boolean thirdOn) {
        setFlags(first, firstOn, second, secondOn);
        setFlag(third, thirdOn);
    }

    synchronized void setFlags(MetadataFlag first, boolean firstOn, MetadataFlag second, boolean secondOn) {
        setFlag(first, firstOn);
        setFlag(second, secondOn);
    }

    /**
     * Not synchronized itself; every caller already holds the instance lock.
     */
    private void setFlag(MetadataFlag flag, boolean on) {
        if (on) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    boolean restoreState() {
        return storage.restore();
    }

    void resetToDefaults() {
        storage.wipe();
    }

    /** The metadata is ready while the library runs with its settings enabled. */
    void refresh() {
        // Status and settings are read before the lock is taken; only the flag update runs under
        // the lock.
        boolean ready = ApptimizeCore.getStatus() == ApptimizeCore.Status.RUNNING && env.getSettings().isEnabled();
        synchronized (this) {
            setFlag(MetadataFlag.READY, ready);
        }
    }
}
