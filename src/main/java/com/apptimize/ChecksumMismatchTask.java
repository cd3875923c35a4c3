/*
 * Holds the handler, name and both checksums of one mismatch, and when run passes a
 * ChecksumMismatchLogger built from them to SafeRunner under the MessageHandler tag.
 */
package com.apptimize;

/**
 * Schedules logging of a checksum mismatch.
 */
class ChecksumMismatchTask extends BaseRunnable {

    final MessageHandler handler;

    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumMismatchTask(MessageHandler h, String n, long msgChk, long myChk) {
        handler = h;
        name = n;
        msgChecksum = msgChk;
        myChecksum = myChk;
    }

    @Override
    public void run() {
        SafeRunner.execute(MessageHandler.TAG, new ChecksumMismatchLogger(this));
    }
}
