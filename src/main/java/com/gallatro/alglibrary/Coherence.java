/*
 * A plain holder for one public, mutable double named theta, with no behaviour of its own.
 */
package com.gallatro.alglibrary;

public class Coherence {
    public double theta;
}
