/*
 * Declares the static JNI entry points of the native-alg library that AlgSdk calls. AlgSdk calls
 * init from its constructor and checks the persisted auth flag before its other calls here, except
 * that deleteDevice edits its local list first.
 */
package com.gallatro.alglibrary;

public class NativeLib {

    // Loads the 'native-alg' library when the class is first used.
    static {
        System.loadLibrary("native-alg");
    }

  public static native void init();

  /**
   * AlgSdk passes 58 values, 29 left then 29 right, together with the device index from addDevice.
   */
  public static native AlgorithmTarget algorithm(final double[] eegArr, final int index);

  public static native double[] smoothArray(double[] numbers, int windowSize, int smoothingFactor);

  public static native int[] radarMap(double[] rmsArray);

  public static native double[] quantizationAlgorithm(double[] array, double quantilePercentile, double peakPercentile);

  public static native FocusStruct focusScoreCalculate(double[] inputArr, int type);

  /**
   * Returns the index that warpAlgorithm later uses to look up the device's name.
   */
  public static native int addDevice(String macAddress);

  public static native int deleteDevice(String macAddress);

  public static native EegInfo getEegData(String bleStr);

  public static native EegInfo getEegDataKS1092(String bleStr);

  public static native Coherence getCoherence(double[] inputArr, int streamCounter);

  public static native MindScore getMindfulnessScore(double[] inputArr, int streamCounter);

  public static native double[] getAlgorithmK(double[] x, double[] y, int len);

  public static native void sleepReset();

  /**
   * AlgSdk passes a 2 x rms_win array, with the left channel in row 0 and the right in row 1, and
   * treats a positive return as the sleep point.
   */
  public static native int sleepDetect(double[][] input, int rms_win);

  public static native double mapStress(double d);

  public static native double mapFocus(double d);

  public static native double mapFatigue(double d);
}
