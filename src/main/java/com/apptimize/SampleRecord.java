/*
 * Pairs a timestamp with a count; the flag constants are distinct bits (1, 2, 4, 8) that can be
 * combined with OR, and FLAG_NONE is zero.
 */
package com.apptimize;

class SampleRecord
{
    static int FLAG_NONE                                                  = 0;
    static int FLAG_FIRST                                                 = 0x01;
    static int FLAG_SECOND                                                = 0x02;
    static int FLAG_THIRD                                                 = 0x04;
    static int FLAG_FOURTH                                                = 0x08;

    long       timestamp;
    int        count;

    SampleRecord(final long timestamp, final int count)
    {
        this.timestamp = timestamp;
        this.count = count;
    }
}
