/*
 * Tells registered metadata listeners that the app came to the foreground, passing whether
 * metadata will be refreshed, after writing a log line. When ControlFlags.enabled is true only the
 * first listener is told.
 */
package com.apptimize;

import java.util.Iterator;

class ForegroundNotifyTask extends BaseTask {
    final ExperimentManager manager;
    final boolean willRefreshMetadata;
    /**
     * Decoded once at class load and written to LogWriter before any listener is called.
     */
    private static final String logMessage = decode("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 6;
                    break;
                case 3:
                    key = 74;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ForegroundNotifyTask(ExperimentManager manager, boolean willRefreshMetadata) {
        this.manager = manager;
        this.willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        // Read once before the loop, so a change during notification does not alter how many
        // listeners are reached; with a single listener both settings behave the same.
        boolean stopAfterFirst = ControlFlags.enabled;
        LogWriter.write(logMessage);
        // An empty listener collection means only the log line is written.
        for (Iterator iterator = this.manager.metadataListeners.iterator(); iterator.hasNext();) {
            Apptimize.MetadataStateChangedListener metadataStateChangedListener = (Apptimize.MetadataStateChangedListener) iterator.next();
            metadataStateChangedListener.onApptimizeForegrounded(this.willRefreshMetadata);
            if (stopAfterFirst) {
                return;
            }
        }
    }
}
