/*
 * Clears the holder's current reference, holding this task's own monitor while it writes null.
 */
package com.apptimize;

class ClearCurrentTask extends BaseTask {
    final CurrentHolder holder;

    ClearCurrentTask(CurrentHolder currentHolder) {
        holder = currentHolder;
    }

    @Override
    public void run() {
        synchronized (this) {
            holder.current = null;
        }
    }
}
