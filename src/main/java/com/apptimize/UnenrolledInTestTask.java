/*
 * Runnable that logs a fixed message through the runtime and then calls the listener's
 * onUnenrolledInTest with the stored test info and reason. Unlike UnenrollNotifyTask it calls the
 * listener directly instead of going through the controller, and run does not use the stored
 * controller.
 */
package com.apptimize;

class UnenrolledInTestTask extends BaseRunnable {

    final Apptimize.OnTestEnrollmentChangedListener listener;

    final ApptimizeTestInfo testInfo;

    final Apptimize.UnenrollmentReason reason;

    final ExperimentController manager;

    UnenrolledInTestTask(ExperimentController manager, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }

    @Override
    public void run() {
        ApptimizeRuntime.log(logMessage);
        listener.onUnenrolledInTest(testInfo, reason);
    }

    private static final String logMessage;

    // Decodes the obfuscated log message.
    static {
        char[] chars = "".toCharArray();

        int index = 0;

        // A while loop is used here, so an empty array never enters the body; otherwise each
        // character is XORed with the key for its index modulo 5 before the array becomes the
        // interned message.
        while (index < chars.length) {
            int key = 0;

            switch (index % 5) {
            case 0: {
                key ^= 60;
                break;
            }

            case 1: {
                key ^= 21;
                break;
            }

            case 2: {
                key ^= 82;
                break;
            }

            case 3: {
                key ^= 80;
                break;
            }

            default: {
                key ^= 56;
            }
            }

            chars[index] = (char) (chars[index] ^ key);

            index++;
        }

        logMessage = new String(chars).intern();
    }
}
