/*
 * Loads the set of ApptimizeMetadataStateFlags through a MetadataFlagsLoaderTask run by
 * TaskRunner.runAndWait.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

final class MetadataFlagsLoader extends BaseLoader<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> {
    MetadataFlagsLoader() {
    }

    @Override
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> load() {
        // The holder starts with an empty EnumSet, so load returns no flags rather than null if
        // the task sets nothing.
        final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> reference = new AtomicReference<>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
        TaskRunner.runAndWait(new MetadataFlagsLoaderTask(this, reference));
        return reference.get();
    }
}
