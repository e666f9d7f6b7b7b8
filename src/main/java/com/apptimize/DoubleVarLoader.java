/*
 * Loads the double for varName. The default is boxed into a holder, a DoubleVarLoaderTask may
 * replace it during TaskRunner.runAndWait, and load returns the holder's content.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class DoubleVarLoader extends BaseLoader<Double> {
    final double defaultValue;
    final String varName;
    final ApptimizeOptions options;

    DoubleVarLoader(double defaultValue, String varName, ApptimizeOptions options) {
        this.defaultValue = defaultValue;
        this.varName = varName;
        this.options = options;
    }

    @Override
    public Double load() {
        final AtomicReference reference = new AtomicReference(this.defaultValue);
        TaskRunner.runAndWait(new DoubleVarLoaderTask(this, reference));
        // The cast throws ClassCastException if the task stored anything other than a Double.
        return (Double) reference.get();
    }
}
