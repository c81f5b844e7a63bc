/*
 * Contract for objects that produce transcoded media bytes, plus shared error messages for image
 * input checks.
 */
package io.zalrilia.cv.core;

import java.io.IOException;

public interface MediaTranscoder {
    byte[] transcode() throws IOException;
    String ERR_IMG_BYTES_MISSING = "Image bytes can't be null or empty";
    String ERR_RESIZE_DIMENSION_MISSING = "Resize dimensions not provided";

}
