package com.apptimize;

class UserRegistrationTask extends BaseTask {
    final /* synthetic */ EventQueue this$1;
    final /* synthetic */ String val$userId;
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

    UserRegistrationTask(EventQueue $outer, String str) {
        this.this$1 = $outer;
        this.val$userId = str;
    }

    @Override
    public void run() {
        if (this.this$1.sessionManager.environment.getSettings().isEnabled()) {
            this.this$1.ensureHandlerThread();
            this.this$1.applyUserId(this.val$userId);
            if (!ControlFlags.enabled) {
                return;
            }
        }
        this.this$1.sessionManager.storeValue(userIdKey, this.val$userId);
    }
}
