/*
 * Native algorithm output for one EEG block; AlgSdk.algorithm reads sqdValid, both sqd entries,
 * the scores and the energy.
 */
package com.gallatro.alglibrary;

public class AlgorithmTarget {
    public double mindfulness;
    public double[] psd;
    public double stress;
    public double focus;
    public double relaxation;
    public double fatigue;
    public double emotion;
    public int[] sqd;
    public Energy energy;
    public int sqdValid;
    public int isValid;
}
