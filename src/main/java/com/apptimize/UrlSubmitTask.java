package com.apptimize;

import java.util.List;

class UrlSubmitTask extends BaseTask {
    final /* synthetic */ MetadataFetcher this$0;
    final MetadataFetcher owner;
    final /* synthetic */ List val$urls;
    final /* synthetic */ ApiClient val$apiClient;
    final /* synthetic */ String val$urlsHash;
    private static final String urlPrefix = decode("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UrlSubmitTask(MetadataFetcher this$0, List list, ApiClient apiClient, String urlsHash) {
        this.this$0 = this$0;
        this.owner = this$0;
        this.val$urls = list;
        this.val$apiClient = apiClient;
        this.val$urlsHash = urlsHash;
    }

    @Override
    public void run() {
        boolean b = LoopFlags.enabled;
        for (String task : (List<String>) this.val$urls) {
            Logger.logImportantDebug(MetadataFetcher.TAG, new StringBuilder().append(urlPrefix).append(task).toString());
            this.this$0.refreshState();
            new UrlRequestTask(this, task).run();
            if (b) {
                return;
            }
        }
    }
}
