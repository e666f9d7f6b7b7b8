/*
 * Writes a log line, then calls onExperimentsProcessed on each listener in the given list in list
 * order. When ControlFlags.enabled is true it stops after the first listener.
 */
package com.apptimize;

import java.util.List;

class ProcessedListenersNotifyTask extends BaseTask {
    final ExperimentManager manager;
    final List processedListeners;
    /**
     * Decoded once at class load and logged before any listener runs.
     */
    private static final String logMessage = decode("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 93;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    ProcessedListenersNotifyTask(ExperimentManager manager, List list) {
        this.manager = manager;
        this.processedListeners = list;
    }

    @Override
    public void run() {
        // Read once before the loop; when true, at most one listener is called.
        boolean stopAfterFirst = ControlFlags.enabled;
        LogWriter.write(logMessage);
        // An empty list results only in the log line being written.
        for (Apptimize.OnExperimentsProcessedListener listener : (List<Apptimize.OnExperimentsProcessedListener>) this.processedListeners) {
            listener.onExperimentsProcessed();
            if (stopAfterFirst) {
                return;
            }
        }
    }
}
