/*
 * Tells one enrollment listener that the user was unenrolled from a test, passing the test info
 * and the reason, after writing a log line.
 */
package com.apptimize;

class UnenrollNotifyTask extends BaseTask {
    final ExperimentManager manager;
    final Apptimize.OnTestEnrollmentChangedListener enrollmentListener;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;
    /**
     * Decoded once at class load and written before the listener call, so it is logged even if the
     * listener throws.
     */
    private static final String logMessage = decode("");

    // Strings are stored XOR-encoded with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 81;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    UnenrollNotifyTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.enrollmentListener = onTestEnrollmentChangedListener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        LogWriter.write(logMessage);
        // Listener, test info and reason are used as stored at construction; the listener must be
        // non-null, since it is called without a check after the log line.
        this.enrollmentListener.onUnenrolledInTest(this.testInfo, this.reason);
    }
}
