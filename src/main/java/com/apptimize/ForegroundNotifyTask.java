package com.apptimize;

import java.util.Iterator;

class ForegroundNotifyTask extends BaseTask {
    final /* synthetic */ ExperimentManager this$0;
    final /* synthetic */ boolean val$willRefreshMetadata;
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

    ForegroundNotifyTask(ExperimentManager this$0, boolean willRefreshMetadata) {
        this.this$0 = this$0;
        this.val$willRefreshMetadata = willRefreshMetadata;
    }

    @Override
    public void run() {
        boolean z = ControlFlags.enabled;
        LogWriter.write(logMessage);
        for (Iterator iterator = this.this$0.metadataListeners.iterator(); iterator.hasNext();) {
            Apptimize.MetadataStateChangedListener metadataStateChangedListener = (Apptimize.MetadataStateChangedListener) iterator.next();
            metadataStateChangedListener.onApptimizeForegrounded(this.val$willRefreshMetadata);
            if (z) {
                return;
            }
        }
    }
}
