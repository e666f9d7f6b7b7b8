/*
 * Task that applies the experiment list to the view tracker. It takes the current list from the
 * tracker's experiment manager and asks the drawable loader whether that list is cached. Only a
 * cached list is stored in the tracker's view state. When applyImmediately is true, a
 * ListenerNotifyTask is then scheduled on the tracker's dispatcher to push that state to the
 * tracked view bindings. An uncached list only produces a log line, and the view state is left
 * unchanged.
 */
package com.apptimize;

import java.util.List;

class ApplyConfigTask extends BaseTask {
    private static final String TAG;

    // Decodes the XOR-masked log message.
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int end = length;
        char[] buffer = chars;
        int state;
        // A one-character input starts in the transform state. Any other length starts in the end
        // check, which switches back to transform while characters remain.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char c = work[at];
                    int key;
                    // The key cycles through five values by character position, so position 7 uses
                    // the key for 7 % 5 = 2.
                    switch (pos % 5) {
                        case 0:
                            key = 105;
                            break;
                        case 1:
                            key = 106;
                            break;
                        case 2:
                            key = 99;
                            break;
                        case 3:
                            key = 37;
                            break;
                        default:
                            key = 124;
                            break;
                    }
                    work[at] = (char) (c ^ key);
                    pos++;
                    // end is nonzero whenever this loop runs, so each pass transforms exactly one
                    // character and then returns to the end check.
                    if ((end = end) != 0) {
                        break;
                    }
                    work = buffer;
                    at = end;
                }
                state = 1;
                continue;
            }
            // Once pos reaches end, the buffer is interned and assigned to TAG, which ends the
            // initializer.
            if ((end = end) <= pos) {
                String value = new String(buffer).intern();
                int endCopy = end;
                TAG = value;
                break;
            }
            state = 0;
        }
    }

    final boolean applyImmediately;
    final ViewTracker viewTracker;

    ApplyConfigTask(ViewTracker viewTracker, boolean applyImmediately) {
        super();
        this.viewTracker = viewTracker;
        this.applyImmediately = applyImmediately;
    }

    @Override
    public void run() {
        List memberPointers = this.viewTracker.experimentManager.getExperimentList();
        boolean applied = this.viewTracker.drawableLoader.isCached(memberPointers);
        if(!applied) {
            // The message is logged under ViewTracker's tag, with this class's TAG as its text.
            Logger.logImportantInfo(ViewTracker.TAG, TAG);
        } else {
            // The pointers are stored before any notification is scheduled, so ListenerNotifyTask
            // reads the new state.
            this.viewTracker.viewState.setPointers(memberPointers);
            // Without applyImmediately, the state is stored but no view is updated here.
            if(!this.applyImmediately) {
                return;
            }

            this.viewTracker.dispatcher.scheduleTask(new ListenerNotifyTask(this));
        }

    }
}
