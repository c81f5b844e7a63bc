/*
 * Picks an image resizer by hint after normalizing the input to JPEG. Tika detects the MIME type
 * from the bytes, and anything that is not JPEG is converted. The resulting bytes seed the chosen
 * resizer, which the caller then configures and builds.
 */
package io.zalrilia.cv.core;

import io.zalrilia.cv.image.converters.ImageConverter;
import io.zalrilia.cv.image.resizers.AbstractImageResizer;
import io.zalrilia.cv.image.resizers.BlurredResizer;
import io.zalrilia.cv.image.resizers.ColorFillResizer;
import io.zalrilia.cv.image.resizers.CroppingResizer;
import io.zalrilia.cv.image.resizers.ScalingResizerByHeight;
import io.zalrilia.cv.image.resizers.ScalingResizerByWidth;
import io.zalrilia.cv.image.resizers.StretchingResizer;
import io.zalrilia.cv.options.ResizeHint;

import java.io.IOException;

import org.apache.tika.Tika;

public class MediaTranscoderFactory {

    /**
     * One shared, public Tika instance, used for content-based type detection on every call.
     */
    public static final Tika tika = new Tika();

    /**
     * Images that are not JPEG (e.g. webp) are converted to jpg format before resizing.
     *
     * @param imageBytes bytes of the source image
     * @param resizeHint resizing strategy to use
     * @return the resizer for the given hint
     * @throws IOException if the image can't be read or converted
     */
    public static AbstractImageResizer getResizeInstance(byte[] imageBytes, ResizeHint resizeHint) throws IOException {
        // Detection looks at the bytes, not at a file name. For example, a WebP input gives
        // image/webp, which contains neither jpg nor jpeg, so it is converted first; image/jpeg
        // passes through unchanged.
        String mimeType = tika.detect(imageBytes);
        if (!mimeType.contains("jpg") && !mimeType.contains("jpeg")) {
            imageBytes = ImageConverter.convertToJpg(imageBytes);
        }

        switch (resizeHint) {
            case FILL_COLOR:
                return ColorFillResizer.of(imageBytes);
            case BLUR_IMAGE:
                return BlurredResizer.of(imageBytes);
            case CROP:
                return CroppingResizer.of(imageBytes);
            case MATCH_HEIGHT:
                return ScalingResizerByHeight.of(imageBytes);
            case MATCH_WIDTH:
                return ScalingResizerByWidth.of(imageBytes);
            case STRETCH:
                return StretchingResizer.of(imageBytes);
            default:
                // Reached only for a hint value with no case here; a null hint instead throws
                // NullPointerException at the switch.
                throw new IllegalArgumentException("Invalid Resizer hint:" + resizeHint);
        }
    }

}
