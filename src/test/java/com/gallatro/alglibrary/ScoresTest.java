/*
 * Checks the score helpers on small hand-worked inputs and on seeded random noise, including the
 * zeros they give for empty or too-short input.
 */
package com.gallatro.alglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ScoresTest extends SdkTestBase {

    @Test
    public void radarMapScalesToTheLargestValue() {
        // Values scale so that the largest, 4, becomes 100; -3 clamps to 0.
        assertArrayEquals(new int[]{25, 50, 100, 0}, sdk.radarMap(new double[]{1, 2, 4, -3}));
    }

    @Test
    public void focusScoreSmoothsAndRanks() {
        FocusStruct focus = sdk.focusScoreCalculate(new double[]{10, 20, 30, 40}, 2);

        // The first focus stays as it is, and each later one averages with its predecessor:
        // (10+20)/2 = 15 and (20+30)/2 = 25. Their mean is 85/4 = 21.25, and the largest is 35.
        assertArrayEquals(new double[]{10, 15, 25, 35}, focus.focuses, 1e-9);
        assertEquals(21.25, focus.mean, 1e-9);
        assertEquals(35, focus.max, 1e-9);
        assertEquals(2, focus.rank);
    }

    @Test
    public void mindfulnessIsTheThetaCoherenceOfTheChannels() {
        // The buffer holds two channels of len samples each, one after the other.
        int len = 128 * 20;
        Random random = new Random(1);
        double[] same = new double[2 * len], independent = new double[2 * len];
        for (int i = 0; i < 2 * len; i++) {
            independent[i] = random.nextGaussian() * 10;
            // The second half copies the first, so the two channels are identical and their
            // coherence is 1, while independent noise stays below 0.3.
            same[i] = i < len ? independent[i] : same[i - len];
        }

        assertEquals(1, sdk.getMindfulness(same, len), 1e-9);
        assertTrue(sdk.getMindfulness(independent, len) < 0.3);
    }

    @Test
    public void mindfulnessScoreSummarisesTheSession() {
        MindScore score = sdk.getMindfulnessScore(new double[]{50, 60, 70, 80, 99}, 4);

        // 65 and 80 are the mean and the largest of the first four values, so the fifth value, 99,
        // is left out.
        assertEquals(65, score.score);
        assertEquals(80, score.potential, 1e-9);
        assertEquals(75, score.percent, 1e-9);
        assertEquals(3, score.stability);
    }

    @Test
    public void emptyOrTooShortInputsScoreZero() {
        assertArrayEquals(new int[]{0, 0}, sdk.radarMap(new double[]{0, -1}));
        FocusStruct focus = sdk.focusScoreCalculate(new double[0], 0);
        assertEquals(0, focus.focuses.length + focus.rank + focus.mean + focus.max, 0);
        assertEquals(0, sdk.getMindfulness(new double[400], 200), 0);
        MindScore score = sdk.getMindfulnessScore(new double[]{50}, 0);
        assertEquals(0, score.score + score.potential + score.percent + score.stability, 0);
    }
}
