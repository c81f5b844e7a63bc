/*
 * Enumerates the media categories an input may belong to.
 */
package io.zalrilia.cv.options;

public enum ContentType {
    IMAGE,
    VIDEO,
    PDF,
    AUDIO
}
