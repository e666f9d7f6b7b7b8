/*
 * Resolves an ApptimizeVar for apptimizeVar through a VarLoaderTask run by TaskRunner.runAndWait,
 * and returns null if the task sets nothing.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class VarLoader extends BaseLoader {
    final ApptimizeVar apptimizeVar;

    VarLoader(ApptimizeVar apptimizeVar) {
        this.apptimizeVar = apptimizeVar;
    }

    @Override
    public ApptimizeVar load() {
        final AtomicReference reference = new AtomicReference();
        TaskRunner.runAndWait(new VarLoaderTask(this, reference));
        return (ApptimizeVar) reference.get();
    }
}
