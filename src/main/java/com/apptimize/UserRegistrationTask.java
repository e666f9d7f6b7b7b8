/*
 * Records a user id. If the environment settings are enabled it applies the id to the queue. The
 * id is also stored under a fixed key in the session manager when settings are disabled or
 * ControlFlags.enabled is true.
 */
package com.apptimize;

class UserRegistrationTask extends BaseTask {
    final EventQueue queue;
    final String userId;
    /**
     * Key under which the id is saved via storeValue.
     */
    private static final String userIdKey = decode("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 79;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UserRegistrationTask(EventQueue queue, String userId) {
        this.queue = queue;
        this.userId = userId;
    }

    @Override
    public void run() {
        // Enabled with ControlFlags false means apply only, and enabled with it true means apply
        // then store. Disabled means store only, without calling ensureHandlerThread.
        if (this.queue.sessionManager.environment.getSettings().isEnabled()) {
            this.queue.ensureHandlerThread();
            this.queue.applyUserId(this.userId);
            if (!ControlFlags.enabled) {
                return;
            }
        }
        this.queue.sessionManager.storeValue(userIdKey, this.userId);
    }
}
