/*
 * Logs a fixed message, wipes the controller's storage and then refreshes the controller. The
 * message is decoded once in the static initializer.
 */
package com.apptimize;

class ShutdownTask extends BaseTask {
    private static final String shutdownMessage;
    final SdkController controller;

    static {
        // Unmasks the string constant with a repeating five-value XOR key.
        char[] chars = ""
                .toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        // A single character is decoded immediately; other lengths check the bound before each
        // character.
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
                    // Example: index 2 gives 2 % 5 = 2 and key 121; index 10 wraps to key 90.
                    switch (index % 5) {
                        case 0:
                            key = 90;
                            break;
                        case 1:
                            key = 15;
                            break;
                        case 2:
                            key = 121;
                            break;
                        case 3:
                            key = 20;
                            break;
                        default:
                            key = 109;
                            break;
                    }
                    work[position] = (char) (ch ^ key);
                    index++;
                    // Exits after one character and hands control back to the bound check.
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    position = limit;
                }
                mode = 1;
                continue;
            }
            // Reached once index equals limit; the interned result is stored in the final field.
            if (limit <= index) {
                shutdownMessage = new String(buffer).intern();
                break;
            }
            mode = 0;
        }
    }

    ShutdownTask(SdkController sdkController) {
        controller = sdkController;
    }

    @Override
    public void run() {
        Logger.logImportantDebug(SdkController.logTag, shutdownMessage);
        // wipe comes before refresh, so the refresh runs after storage has been cleared.
        controller.storage.wipe();
        controller.refresh();
    }
}
