/*
 * Turns raw media bytes into a ContentReport; both Google clients implement this contract.
 */
package io.zalrilia.cv.rating;

import java.io.IOException;

public interface ContentRatingExecutor {
    ContentReport process(byte[] bytes) throws IOException;
}
