/*
 * Flushes the writer's primary and secondary streams, each while holding that stream's own
 * monitor, then clears the writer's flushScheduled flag.
 */
package com.apptimize;

class LogFlushTask extends BaseTask {
    final LogWriter writer;
    /**
     * Messages for a failed flush of the primary stream (index 0) and the secondary stream (index
     * 1).
     */
    private static final String[] errorMessages = {decode(""), decode("")};

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 66;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    LogFlushTask(LogWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        if (this.writer.primaryStream != null) {
            // Synchronizing on the stream object excludes any other code holding that stream's
            // monitor while the flush runs.
            synchronized (this.writer.primaryStream) {
                try {
                    this.writer.primaryStream.flush();
                } catch (Exception e) {
                    Logger.logImportantError(LogWriter.TAG, errorMessages[0], e);
                }
            }
        }
        if (this.writer.secondaryStream != null) {
            synchronized (this.writer.secondaryStream) {
                try {
                    this.writer.secondaryStream.flush();
                } catch (Exception e2) {
                    Logger.logImportantError(LogWriter.TAG, errorMessages[1], e2);
                }
            }
        }
        // Reached even if a flush threw, since exceptions are caught above; the flag is set
        // outside both locks.
        this.writer.flushScheduled = false;
    }
}
