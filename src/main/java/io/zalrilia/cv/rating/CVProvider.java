/*
 * Identifies the computer-vision service behind a rating; Google Cloud Vision is the only value.
 */
package io.zalrilia.cv.rating;

public enum CVProvider {
    GOOGLE_CLOUD_VISION;
}
