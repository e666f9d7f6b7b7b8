/*
 * Starts a config fetch for the pairing manager reached through the parent request: it logs a
 * debug line with the app token, then asks the manager's store to fetch using the app name, token
 * and client key, with a FetchConfigCallback wrapping this task for the reply. The log prefix is
 * decoded once in the static initializer.
 */
package com.apptimize;

class FetchConfigTask extends BaseTask {
    private static final String fetchLogPrefix;
    final PairingRequestTask parent;

    static {
        // Unmasks the string constant with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        // Single-character input starts in the XOR step; otherwise the bound check decides.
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
                    // Example: index 4 gives 4 % 5 = 4, the default branch, key 72.
                    switch (index % 5) {
                        case 0:
                            key = 55;
                            break;
                        case 1:
                            key = 82;
                            break;
                        case 2:
                            key = 78;
                            break;
                        case 3:
                            key = 57;
                            break;
                        default:
                            key = 72;
                            break;
                    }
                    work[position] = (char) (ch ^ key);
                    index++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    position = limit;
                }
                mode = 1;
                continue;
            }
            // The loop ends only here, after every index below limit has been XORed.
            if (limit <= index) {
                fetchLogPrefix = new String(buffer).intern();
                break;
            }
            mode = 0;
        }
    }

    FetchConfigTask(PairingRequestTask requestTask) {
        parent = requestTask;
    }

    @Override
    public void run() {
        // Logged before the fetch starts, so the line appears even if fetch throws.
        Logger.logDebug(PairingManager.logTag, fetchLogPrefix + parent.manager.appToken);
        parent.manager.store.fetch(parent.manager.appName, parent.manager.appToken, parent.manager.clientKey, new FetchConfigCallback(this));
    }
}
