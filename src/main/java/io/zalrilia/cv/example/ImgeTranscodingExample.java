/*
 * Example that resizes a WebP image to a 450x450 JPEG with the color-fill strategy and gray
 * #999999, then writes the result to disk.
 */
package io.zalrilia.cv.example;

import io.zalrilia.cv.core.MediaTranscoder;
import io.zalrilia.cv.core.MediaTranscoderFactory;
import io.zalrilia.cv.options.ResizeHint;
import io.zalrilia.cv.utils.FileIO;

import java.io.IOException;

public class ImgeTranscodingExample {

    public static void main(String[] args) {
        String in = "/Volumes/itpl/images/sample.webp";
        String out = "/Volumes/itpl/images/sample-fill-123.jpeg";

        try {
            // The factory converts the WebP bytes to JPEG before the resizer sees them; width,
            // height and fill color are set on the returned resizer before build.
            MediaTranscoder resizer = MediaTranscoderFactory.getResizeInstance(FileIO.read(in), ResizeHint.FILL_COLOR)
                    .width(450)
                    .height(450)
                    .fillColor("#999999")
                    .build();

            byte[] resized = resizer.transcode();
            FileIO.write(resized, out);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
