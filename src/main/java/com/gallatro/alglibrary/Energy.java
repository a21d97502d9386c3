/*
 * Relative and absolute values for five EEG bands; AlgSdk.algorithm rounds each one to four
 * decimals.
 */
package com.gallatro.alglibrary;

public class Energy {
    public double alphaRelative;
    public double betaRelative;
    public double thetaRelative;
    public double deltaRelative;
    public double gammaRelative;
    public double alphaAbsolute;
    public double betaAbsolute;
    public double thetaAbsolute;
    public double deltaAbsolute;
    public double gammaAbsolute;
}
