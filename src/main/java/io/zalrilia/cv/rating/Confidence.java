/*
 * Five confidence levels, declared from highest to lowest.
 */
package io.zalrilia.cv.rating;

public enum Confidence {
    VERY_HIGH, HIGH, MEDIUM, LOW, VERY_LOW
}
