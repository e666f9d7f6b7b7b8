package com.apptimize;

class LogFlushTask extends BaseTask {
    final /* synthetic */ LogWriter this$0;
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

    LogFlushTask(LogWriter this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        if (this.this$0.primaryStream != null) {
            synchronized (this.this$0.primaryStream) {
                try {
                    this.this$0.primaryStream.flush();
                } catch (Exception e) {
                    Logger.logImportantError(LogWriter.TAG, errorMessages[0], e);
                }
            }
        }
        if (this.this$0.secondaryStream != null) {
            synchronized (this.this$0.secondaryStream) {
                try {
                    this.this$0.secondaryStream.flush();
                } catch (Exception e2) {
                    Logger.logImportantError(LogWriter.TAG, errorMessages[1], e2);
                }
            }
        }
        this.this$0.flushScheduled = false;
    }
}
