/*
 * Loads the value for attributeName by passing itself and a null-seeded holder to an
 * AttributeLoaderTask run through TaskRunner.runAndWait, then returns what the holder holds
 * afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeLoader extends BaseLoader<Object> {
    final String attributeName;

    AttributeLoader(String attributeName) {
        this.attributeName = attributeName;
    }

    @Override
    public Object load() {
        final AtomicReference reference = new AtomicReference(null);
        TaskRunner.runAndWait(new AttributeLoaderTask(this, reference));
        return reference.get();
    }
}
