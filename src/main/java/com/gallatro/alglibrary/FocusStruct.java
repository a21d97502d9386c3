/*
 * Result holder returned by the native focusScoreCalculate.
 */
package com.gallatro.alglibrary;

public class FocusStruct {
    public double[] focuses;
    public int rank;
    public double mean;
    public double max;
}
