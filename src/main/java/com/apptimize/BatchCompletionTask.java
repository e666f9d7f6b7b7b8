package com.apptimize;

import java.util.Iterator;
import java.util.List;

class BatchCompletionTask extends BaseTask {
    final int batchNumber;
    final DrawableLoader drawableLoader;

    BatchCompletionTask(DrawableLoader drawableLoader, int batchNumber) {
        super();
        this.drawableLoader = drawableLoader;
        this.batchNumber = batchNumber;
    }

    @Override
    public void run() {
        boolean verbose = DrawableLoader.verbose;
        List callbacks = (List)this.drawableLoader.callbacks.remove(Integer.valueOf(this.batchNumber));
        if(callbacks != null) {
            Iterator iterator = callbacks.iterator();

            do {
                if(!iterator.hasNext()) {
                    return;
                }

                Callback callback = (Callback)iterator.next();
                callback.onSuccess();
            } while(!verbose);
        }

    }
}
