/*
 * Writes a fixed message to LogWriter and then reports one test's info to an enrollment listener
 * through onEnrolledInTest. The message is built once in the static initializer.
 */
package com.apptimize;

class EnrollmentNotifyTask extends BaseTask {
    private static final String enrolledMessage;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ExperimentManager experimentManager;
    final ApptimizeTestInfo testInfo;

    static {
        // Unmasks the string constant with a repeating five-value XOR key.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] buffer = chars;
        int mode;
        // Length one enters the XOR step at once; other lengths go through the bound check first,
        // then alternate.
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
                    // Key choice cycles with index: index 3 gives 3 % 5 = 3 and key 21, index 5
                    // wraps to 0 and key 115.
                    switch (index % 5) {
                        case 0:
                            key = 115;
                            break;
                        case 1:
                            key = 74;
                            break;
                        case 2:
                            key = 103;
                            break;
                        case 3:
                            key = 21;
                            break;
                        default:
                            key = 108;
                            break;
                    }
                    work[position] = (char) (ch ^ key);
                    index++;
                    // Breaks after every character, since limit is nonzero whenever this step is
                    // reached, so control returns to the bound check.
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    position = limit;
                }
                mode = 1;
                continue;
            }
            // Once index reaches limit the buffer is turned into an interned string and stored in
            // the static field.
            if (limit <= index) {
                enrolledMessage = new String(buffer).intern();
                break;
            }
            mode = 0;
        }
    }

    EnrollmentNotifyTask(ExperimentManager manager, Apptimize.OnTestEnrollmentChangedListener enrollmentListener, ApptimizeTestInfo info) {
        experimentManager = manager;
        listener = enrollmentListener;
        testInfo = info;
    }

    @Override
    public void run() {
        // Logged before the listener is called, so it is written even if the listener throws.
        LogWriter.write(enrolledMessage);
        listener.onEnrolledInTest(testInfo);
    }
}
