/*
 * Loads the string for varName, starting from defaultValue in a holder that a StringVarLoaderTask
 * may overwrite during TaskRunner.runAndWait.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringVarLoader extends BaseLoader<String> {
    final String defaultValue;
    final String varName;
    final ApptimizeOptions options;

    StringVarLoader(String defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public String load() {
        final AtomicReference reference = new AtomicReference(this.defaultValue);
        TaskRunner.runAndWait(new StringVarLoaderTask(this, reference));
        // Returns the default when the task sets nothing; the cast throws ClassCastException if
        // the task stores a non-String.
        return (String) reference.get();
    }
}
