/*
 * Writes a fixed message to LogWriter, then passes one EnumSet of metadata state flags to the
 * experiment manager's metadata state listeners. The message comes from the static initializer,
 * run once at class load, and the same set given to the constructor goes to each listener called.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Iterator;

class NotifyMetadataStateTask extends BaseTask {
    /**
     * Assigned once by the static initializer and written at the start of run.
     */
    private static final String notifyMessage;
    final ExperimentManager experimentManager;
    final EnumSet metadataStateFlags;

    static {
        // Unmasks the string constant with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        // One-character input goes straight to the XOR step; all others start at the end-of-input
        // check.
        if (length == 1) {
            mode = 0;
        } else {
            mode = 1;
        }
        while (true) {
            if (mode == 0) {
                char[] work = buffer;
                int position = index;
                while (true) {
                    char ch = work[position];
                    int key;
                    // Cycling by index: index 6 gives 6 % 5 = 1, so key 90.
                    switch (index % 5) {
                        case 0:
                            key = 108;
                            break;
                        case 1:
                            key = 90;
                            break;
                        case 2:
                            key = 98;
                            break;
                        case 3:
                            key = 56;
                            break;
                        default:
                            key = 84;
                            break;
                    }
                    work[position] = (char) (ch ^ key);
                    index++;
                    // Returns to the bound check after each character.
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    position = limit;
                }
                mode = 1;
                continue;
            }
            // Here the whole buffer has been processed, so it is turned into an interned string.
            if (limit <= index) {
                notifyMessage = new String(buffer).intern();
                break;
            }
            mode = 0;
        }
    }

    NotifyMetadataStateTask(ExperimentManager experimentManager, EnumSet metadataStateFlags) {
        this.experimentManager = experimentManager;
        this.metadataStateFlags = metadataStateFlags;
    }

    @Override
    public void run() {
        // The flag is read once; the do-while keeps going only while it is false, so when it is
        // true at most one listener is called.
        boolean flag = EventJson.controlFlag;
        LogWriter.write(notifyMessage);
        Iterator iterator = experimentManager.metadataListeners.iterator();
        do {
            // An empty listener set ends the loop before any call.
            if (!iterator.hasNext()) {
                break;
            }
            Apptimize.MetadataStateChangedListener listener = (Apptimize.MetadataStateChangedListener) iterator.next();
            listener.onMetadataStateChanged(metadataStateFlags);
        } while (!flag);
    }
}
