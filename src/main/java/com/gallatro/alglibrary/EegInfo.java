/*
 * Parsed Bluetooth frame with two channel sample arrays; warpAlgorithm skips the sample at
 * timeFlagPosition when timeFlag is nonzero.
 */
package com.gallatro.alglibrary;

public class EegInfo {
    public int frameDetect;
    public int frameIndex;
    public int groupCount;
    public double[] eegDataFp7;
    public double[] eegDataFp8;
    public int[] leadOffFp7;
    public int[] leadOffFp8;
    public int timeFlag;
    public long timeCounter;
    public int timeFlagPosition;
}
