/*
 * Reads the boolean for name by running a BooleanVarLoaderTask through TaskRunner.runAndWait with
 * a shared AtomicBoolean.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

final class BooleanVarLoader extends BaseLoader<Boolean> {
    final ApptimizeOptions options;
    final String name;

    BooleanVarLoader(String name, ApptimizeOptions options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public Boolean load() {
        // The holder starts at false, which load returns if the task never sets it.
        final AtomicBoolean result = new AtomicBoolean(false);
        TaskRunner.runAndWait(new BooleanVarLoaderTask(this, result));
        return result.get();
    }
}
