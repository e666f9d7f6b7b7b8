/*
 * Resolves a value for apptimizeVar by giving a DefaultValueLoaderTask a holder pre-filled with
 * defaultValue, then reading the holder once TaskRunner.runAndWait returns.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DefaultValueLoader extends BaseLoader {
    final Object defaultValue;
    final ApptimizeVar apptimizeVar;
    final ApptimizeOptions options;

    DefaultValueLoader(Object defaultValue, ApptimizeVar apptimizeVar, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.apptimizeVar = apptimizeVar;
        this.options = options;
    }

    @Override
    public Object load() {
        // Because the holder is seeded with defaultValue, load yields the default, which may be
        // null, whenever the task leaves the holder untouched.
        final AtomicReference reference = new AtomicReference(this.defaultValue);
        TaskRunner.runAndWait(new DefaultValueLoaderTask(this, reference));
        return reference.get();
    }
}
