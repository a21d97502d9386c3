/*
 * Checks the SDK's band-power scores on synthetic signals sampled at 250 Hz. The helper sines
 * builds mixes of sines, and the tests either stream them through warpAlgorithm or pass whole
 * buffers to algorithm. The results are compared with values worked out from the sine amplitudes,
 * also under a German default locale, and the map functions are checked on their own.
 */
package com.gallatro.alglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class AlgorithmTest extends SdkTestBase {

    /** n samples of the given sines (Hz, µV amplitude pairs) at 250 Hz from sample start. */
    static double[] sines(int start, int n, double... hzAmplitude) {
        double[] x = new double[n];
        for (int i = 0; i < n; i++) {
            for (int s = 0; s < hzAmplitude.length; s += 2) {
                // Using start + i as the time keeps the phase running on across calls, so
                // consecutive 16-sample chunks join into one unbroken sine.
                x[i] += hzAmplitude[s + 1] * Math.sin(2 * Math.PI * hzAmplitude[s] * (start + i) / 250);
            }
        }
        return x;
    }

    @Test
    public void warpAlgorithmGivesTheIndicesOfAnAlphaSignal() throws Exception {
        int index = sdk.addDevice("EEG-1");
        JSONObject res = new JSONObject();
        // Frames go in 16 samples at a time, with the same signal on both channels, until a
        // response first carries algData.
        for (int start = 0; !res.has("algData"); start += 16) {
            double[] x = sines(start, 16, 10, 10, 6, 5, 20, 5);
            res = sdk.warpAlgorithm(frame(0xAA55, STANDARD, x, x), index, false);
        }
        JSONObject alg = res.getJSONObject("algData"), energy = alg.getJSONObject("energy");

        // A sine of amplitude A has power A²/2, so the 10 Hz part gives 50 and the 6 Hz and 20 Hz
        // parts give 12.5 each; 50 out of the total 75 is the relative 0.67.
        assertEquals(50, energy.getDouble("alphaAbsolute"), 2);
        assertEquals(0.67, energy.getDouble("alphaRelative"), 0.03);
        assertEquals("[0,0]", alg.getJSONArray("sqd").toString());
        assertEquals(0, alg.getInt("signal"));
        // Each expected score has the form 100·r/(r + k): fatigue uses r = (50 + 12.5) / 12.5 = 5
        // with k = 2, relaxation uses r = 50 / 12.5 = 4 with k = 2, and stress uses r = 12.5 / 50
        // = 0.25 with k = 1.
        assertEquals(100 * 5 / 7.0, alg.getDouble("fatigue"), 1);
        assertEquals(100 * 4 / 6.0, alg.getDouble("relaxation"), 1);
        assertEquals(100 * 0.25 / 1.25, alg.getDouble("stress"), 1);
    }

    @Test
    public void warpAlgorithmKeepsItsValuesUnderACommaDecimalLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default writes decimals with a comma, so rerunning the whole test checks the
        // JSON numbers under that format; the finally block restores the old default for later
        // tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            warpAlgorithmGivesTheIndicesOfAnAlphaSignal();
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aFlatOrOverRangeChannelFailsTheSignalQuality() throws Exception {
        int index = sdk.addDevice("EEG-1");
        // Both calls give null: 58 samples are too few, and slot 7 was never added.
        assertNull(sdk.algorithm(new double[58], index));
        assertNull(sdk.algorithm(new double[512], 7));

        double[] eeg = new double[512];
        // The first 256 samples fill the left channel and the last 256 fill the right, which is
        // left here as zeros.
        System.arraycopy(sines(0, 256, 10, 10, 20, 5), 0, eeg, 0, 256);
        JSONObject flatRight = sdk.algorithm(eeg, index);
        assertEquals("[0,1]", flatRight.getJSONArray("sqd").toString());
        assertEquals(1, flatRight.getInt("signal"));
        assertEquals(0, flatRight.getDouble("focus") + flatRight.getDouble("fatigue") + flatRight.getDouble("relaxation"), 0);

        // A 300 µV sine on the left and a 10 µV sine on the right flip the flags to [1,0], so an
        // over-large amplitude fails just as a flat channel does.
        System.arraycopy(sines(0, 256, 10, 300), 0, eeg, 0, 256);
        System.arraycopy(sines(0, 256, 10, 10), 0, eeg, 256, 256);
        assertEquals("[1,0]", sdk.algorithm(eeg, index).getJSONArray("sqd").toString());
    }

    @Test
    public void mapFunctionsScoreRatiosAgainstTheirMidpoints() {
        assertEquals(50, sdk.mapStress(1), 1e-9);
        assertEquals(50, sdk.mapFocus(0.5), 1e-9);
        assertEquals(80, sdk.mapFatigue(8), 1e-9);
        // Zero, a negative ratio and NaN each map to 0.
        assertEquals(0, sdk.mapStress(0) + sdk.mapFocus(-1) + sdk.mapFatigue(Double.NaN), 0);
    }
}
