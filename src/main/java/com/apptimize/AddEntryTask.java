/*
 * Hands one event and its flush reason to an EventQueue when the settings reached through the
 * queue's session manager report the SDK enabled, and logs the event otherwise. The static
 * initializer builds the log message once, before any run.
 */
package com.apptimize;

class AddEntryTask extends BaseTask {
    private static final String addEntryMessage;
    final BaseEvent event;
    final FlushReason flushReason;
    final EventQueue queue;

    static {
        // Unmasks the string constant with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        // A one-character input begins at the XOR step; other lengths begin at the bound check,
        // which switches to it while characters remain.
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
                    // The key follows the running index: index 7 gives 7 % 5 = 2, so that
                    // character is XORed with 76.
                    switch (index % 5) {
                        case 0:
                            key = 127;
                            break;
                        case 1:
                            key = 86;
                            break;
                        case 2:
                            key = 76;
                            break;
                        case 3:
                            key = 61;
                            break;
                        default:
                            key = 119;
                            break;
                    }
                    work[position] = (char) (ch ^ key);
                    index++;
                    // Each pass decodes one character, then returns to the bound check.
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    position = limit;
                }
                mode = 1;
                continue;
            }
            if (limit <= index) {
                addEntryMessage = new String(buffer).intern();
                break;
            }
            mode = 0;
        }
    }

    AddEntryTask(EventQueue eventQueue, BaseEvent event, FlushReason reason) {
        queue = eventQueue;
        this.event = event;
        flushReason = reason;
    }

    @Override
    public void run() {
        if (queue.sessionManager.environment.getSettings().isEnabled()) {
            queue.ensureHandlerThread();
            queue.handleEvent(event, flushReason);
            // If enabled, the event is also logged only when EventJson.controlFlag is set; if
            // disabled, it is always logged.
            if (!EventJson.controlFlag) {
                return;
            }
        }
        EventLog.log(addEntryMessage, event, flushReason, null);
    }
}
