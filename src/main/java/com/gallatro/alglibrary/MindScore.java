/*
 * Result of the native mindfulness-score calculation with four fields; toString lists all of them,
 * for example for logging.
 */
package com.gallatro.alglibrary;

public class MindScore {
    public int stability;
    public double potential;
    public double percent;
    public int score;

    @Override
    public String toString() {
        return "MindScore{" +
                "stability=" + stability +
                ", potential=" + potential +
                ", percent=" + percent +
                ", score=" + score +
                '}';
    }
}
