/*
 * Options for fitting an image into a target size: fill, blur, crop, match or stretch.
 */
package io.zalrilia.cv.options;

public enum ResizeHint {
    FILL_COLOR,
    BLUR_IMAGE,
    CROP,
    MATCH_WIDTH,
    MATCH_HEIGHT,
    STRETCH
}
