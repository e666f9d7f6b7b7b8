/*
 * Loads a string by running a SettingStringLoaderTask with a holder through TaskRunner.runAndWait,
 * and returns null when the task stores nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class SettingStringLoader extends BaseLoader<String> {
    SettingStringLoader() {
    }

    @Override
    public String load() {
        final AtomicReference<String> reference = new AtomicReference<>(null);
        TaskRunner.runAndWait(new SettingStringLoaderTask(this, reference));
        return reference.get();
    }
}
