/*
 * Reloads SDK state when enabled: marks the metadata busy, stale and not ready, restores saved
 * state or falls back to defaults, refreshes, then clears busy. The warning message for a failed
 * restore is decoded once in the static initializer.
 */
package com.apptimize;

class SyncAndRefreshTask extends BaseTask {
    private static final String refreshMessage;
    final SdkController controller;
    final AppConfig env;

    static {
        // Unmasks the string constant with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        // Input of length one begins in the XOR step; other lengths begin at the bound check.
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
                    // Index 9 gives 9 % 5 = 4, the default branch, so key 11.
                    switch (index % 5) {
                        case 0:
                            key = 49;
                            break;
                        case 1:
                            key = 24;
                            break;
                        case 2:
                            key = 51;
                            break;
                        case 3:
                            key = 76;
                            break;
                        default:
                            key = 11;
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
            // Ends once index reaches limit and interns the decoded buffer.
            if (limit <= index) {
                refreshMessage = new String(buffer).intern();
                break;
            }
            mode = 0;
        }
    }

    SyncAndRefreshTask(SdkController sdkController, AppConfig appConfig) {
        controller = sdkController;
        env = appConfig;
    }

    @Override
    public void run() {
        if (env.getSettings().isEnabled()) {
            // Flags are passed as flag/value pairs; READY is set false here and not touched again
            // by this method.
            controller.setFlags(MetadataFlag.BUSY, true, MetadataFlag.STALE, true, MetadataFlag.READY, false);
            boolean restored = controller.restoreState();
            if (!restored) {
                Logger.logWarning(SdkController.logTag, refreshMessage);
                controller.resetToDefaults();
            }
            controller.refresh();
            // STALE ends as the inverse of restored: a successful restore gives false, a failed
            // one leaves it true.
            controller.setFlags(MetadataFlag.BUSY, false, MetadataFlag.STALE, !restored);
        }
    }

}
