/*
 * Maps a numeric provider score to one of the five Confidence levels.
 */
package io.zalrilia.cv.rating;

public interface ConfidenceCalculator {
    Confidence calculate(float score);
}
