/*
 * Requests metadata from a list of URLs one by one on the current thread. For each URL it logs the
 * URL, refreshes the owner's state and runs a UrlRequestTask for that URL directly rather than
 * scheduling it.
 */
package com.apptimize;

import java.util.List;

class UrlSubmitTask extends BaseTask {
    final MetadataFetcher owner;
    final List<String> urls;
    final ApiClient apiClient;
    final String urlsHash;
    /**
     * Prefix for the debug log line; each URL is appended to it.
     */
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

    UrlSubmitTask(MetadataFetcher owner, List<String> urls, ApiClient apiClient, String urlsHash) {
        this.owner = owner;
        this.urls = urls;
        this.apiClient = apiClient;
        this.urlsHash = urlsHash;
    }

    @Override
    public void run() {
        // When LoopFlags.enabled, only the first URL is processed; when false, every URL is
        // processed in list order. An empty list does nothing.
        boolean b = LoopFlags.enabled;
        for (String url : this.urls) {
            Logger.logImportantDebug(MetadataFetcher.TAG, new StringBuilder().append(urlPrefix).append(url).toString());
            // refreshState runs before every request, once per URL.
            this.owner.refreshState();
            // Calling run directly keeps requests sequential, so the next URL starts only after
            // this request's run returns.
            new UrlRequestTask(this, url).run();
            if (b) {
                return;
            }
        }
    }
}
