/*
 * Fetches a Map of String to ApptimizeInstantUpdateOrWinnerInfo, which an InstantUpdateLoaderTask
 * fills in during TaskRunner.runAndWait.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class InstantUpdateLoader extends BaseLoader<Map<String, ApptimizeInstantUpdateOrWinnerInfo>> {
    final ApptimizeOptions options;

    InstantUpdateLoader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<String, ApptimizeInstantUpdateOrWinnerInfo> load() {
        // The holder is seeded with null, so load returns a null map if the task stores nothing.
        final AtomicReference reference = new AtomicReference(null);
        TaskRunner.runAndWait(new InstantUpdateLoaderTask(this, reference));
        return (Map) reference.get();
    }
}
