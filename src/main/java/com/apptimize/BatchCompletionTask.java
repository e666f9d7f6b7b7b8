/*
 * Task that finishes one drawable-loader batch. It removes the callback list held in the loader's
 * callbacks under batchNumber and calls onSuccess on those callbacks in list order. A null result
 * is ignored.
 */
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
        List<Callback> callbacks = this.drawableLoader.callbacks.remove(this.batchNumber);
        if(callbacks != null) {
            Iterator<Callback> iterator = callbacks.iterator();

            // The loop repeats only while DrawableLoader.verbose is false. When it is true, only
            // the first callback is invoked.
            do {
                if(!iterator.hasNext()) {
                    return;
                }

                Callback callback = iterator.next();
                callback.onSuccess();
            } while(!verbose);
        }

    }
}
