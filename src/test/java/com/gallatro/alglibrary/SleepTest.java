/*
 * Checks sleep onset detection. Runs of loud and quiet frames are streamed in, and the reported
 * pointSleep is compared with the frame that starts the first unbroken run of 30 quiet frames.
 */
package com.gallatro.alglibrary;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class SleepTest extends SdkTestBase {
    private int index;
    /**
     * Stays -1 until a response carries algData, and then holds the latest pointSleep.
     */
    private long pointSleep = -1;

    /** Hands on frames of 16 samples alternating ±amplitude; keeps the pointSleep of the latest algData. */
    private void frames(int count, double amplitude) throws Exception {
        double[] x = new double[16];
        for (int i = 0; i < 16; i++) {
            // Alternating signs put all the energy at 125 Hz, half the 250 Hz sampling rate.
            x[i] = i % 2 == 0 ? amplitude : -amplitude;
        }
        for (int f = 0; f < count; f++) {
            JSONObject alg = sdk.warpAlgorithm(frame(0xAA55, STANDARD, x, x), index, false).optJSONObject("algData");
            pointSleep = alg == null ? pointSleep : alg.getLong("pointSleep");
        }
    }

    @Test
    public void sleepOnsetIsTheFirstWindowOfThirtyQuietOnes() throws Exception {
        index = sdk.addDevice("EEG-1");
        sdk.sleepReset();
        frames(30, 100);
        frames(29, 10);
        // A value of 0 means no onset yet, after only 29 quiet frames.
        assertEquals(0, pointSleep);
        frames(1, 10);
        // Counting frames from 1, frame 31 starts the quiet run 31 to 60.
        assertEquals(31, pointSleep);

        sdk.sleepReset();
        frames(30, 100);
        frames(20, 10);
        frames(1, 100);
        frames(31, 10);
        // The loud frame 51 breaks the first quiet run, so onset moves to frame 52.
        assertEquals(52, pointSleep);
    }
}
