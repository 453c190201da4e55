// Stand-in for the maker's QDK HTTP library (com.zendavel.qdk): one mail of the mail station, sorted by time.
package com.zendavel.qdk.qtshttp.mailstation;

/**
 * One mail entry; only its time stamp is used (to sort lists).
 */
public class MMSMailEntry {
    private long mTimeStamp = 0;

    public long getTimeStamp() { return mTimeStamp; }
    public void setTimeStamp(long timeStamp) { mTimeStamp = timeStamp; }
}
