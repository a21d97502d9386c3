/*
 * Plain holder of TBR-related outputs: section and index arrays, TBR bounds, base levels and point
 * arrays.
 */
package com.gallatro.alglibrary;

public class TbrOutput {
    public int[] sections;
    public double min_tbr;
    public double max_tbr;
    public double[] newTbrs;
    public int[] indexArr;
    public int index;
    public double baseHigh;
    public double baseLow;
    public int null_num;
    public int[] birds_point;
    public int[] didis_point;
}
