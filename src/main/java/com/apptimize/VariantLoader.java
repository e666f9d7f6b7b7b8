/*
 * Loads a map from Long keys to String-keyed value maps, which a VariantLoaderTask fills in during
 * TaskRunner.runAndWait; load returns null if the task stores nothing.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class VariantLoader extends BaseLoader<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;

    VariantLoader(ApptimizeOptions options) {
        this.options = options;
    }

    @Override
    public Map<Long, Map<String, Object>> load() {
        final AtomicReference reference = new AtomicReference(null);
        TaskRunner.runAndWait(new VariantLoaderTask(this, reference));
        return (Map) reference.get();
    }
}
