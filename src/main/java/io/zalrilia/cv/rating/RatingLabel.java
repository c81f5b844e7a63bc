/*
 * Safe-search categories scored for every analyzed image, one rating per label.
 */
package io.zalrilia.cv.rating;

public enum RatingLabel {
    ADULT,
    VIOLENCE,
    RACY,
    MEDICAL,
    SPOOFED;
}
