/*
 * Names four media kinds: image, video, PDF and audio.
 */
package io.zalrilia.cv.options;

public enum MediaType {
    IMAGE, VIDEO, PDF, AUDIO
}
