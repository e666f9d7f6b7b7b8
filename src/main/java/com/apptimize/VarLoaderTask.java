/*
 * Registers the loader's variable in VariableRegistry and then sets it on the reference, so the
 * variable is registered before it shows up there.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VarLoaderTask extends BaseTask {
    final VarLoader loader;
    final AtomicReference reference;

    VarLoaderTask(VarLoader loader, AtomicReference reference) {
        this.loader = loader;
        this.reference = reference;
    }

    @Override
    public void run() {
        VariableRegistry.register(loader.apptimizeVar);
        reference.set(loader.apptimizeVar);
    }
}
