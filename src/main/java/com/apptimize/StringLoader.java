/*
 * Loads a string through a StringLoaderTask run by TaskRunner.runAndWait, and returns null if the
 * task leaves the holder empty.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class StringLoader extends BaseLoader<String> {
    StringLoader() {
    }

    @Override
    public String load() {
        final AtomicReference reference = new AtomicReference(null);
        TaskRunner.runAndWait(new StringLoaderTask(this, reference));
        return (String) reference.get();
    }
}
