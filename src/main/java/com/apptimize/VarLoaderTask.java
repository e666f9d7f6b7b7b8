package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

class VarLoaderTask extends BaseTask {
    final VarLoader this$0;
    final AtomicReference val$reference;

    VarLoaderTask(VarLoader loader, AtomicReference reference) {
        this$0 = loader;
        val$reference = reference;
    }

    @Override
    public void run() {
        VariableRegistry.register(this$0.apptimizeVar);
        val$reference.set(this$0.apptimizeVar);
    }
}
