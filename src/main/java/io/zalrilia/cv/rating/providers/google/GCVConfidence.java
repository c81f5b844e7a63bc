/*
 * Maps a Vision Likelihood number to a Confidence level by threshold: 5 and above is VERY_HIGH, 4
 * is HIGH, 3 is MEDIUM, 2 is LOW, and anything lower, including 0 and 1, is VERY_LOW.
 */
package io.zalrilia.cv.rating.providers.google;

import io.zalrilia.cv.rating.Confidence;
import io.zalrilia.cv.rating.ConfidenceCalculator;

public class GCVConfidence implements ConfidenceCalculator {
    @Override
    public Confidence calculate(float score) {
        if (score >= 5) {
            return Confidence.VERY_HIGH;
        }
        if (score >= 4) {
            return Confidence.HIGH;
        }
        if (score >= 3) {
            return Confidence.MEDIUM;
        }
        if (score >= 2) {
            return Confidence.LOW;
        }
        return Confidence.VERY_LOW;
    }
}
