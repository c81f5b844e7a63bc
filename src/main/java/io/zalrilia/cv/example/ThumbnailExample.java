/*
 * Examples of thumbnail generation for an image, a video and a PDF page. Each one reads a local
 * file, produces JPEG thumbnail bytes and writes them out. main runs and times only the video
 * case.
 */
package io.zalrilia.cv.example;

import io.zalrilia.cv.options.ResizeHint;
import io.zalrilia.cv.thumbnails.ThumbnailGenerator;
import io.zalrilia.cv.utils.FileIO;

import java.io.IOException;

import org.apache.tika.Tika;

public class ThumbnailExample {

    public static void main(String[] args) {
        long start = System.currentTimeMillis();
        // Only the video example runs, and the elapsed time covers reading, thumbnail extraction
        // and writing.
        videoExample();
        System.out.println("Finished in :" + (System.currentTimeMillis() - start) + "ms");

    }

    public static void imageExample() {
        String in = "/Volumes/itpl/images/sample.jpeg";
        String out = "/Volumes/itpl/images/sample-thumb.jpeg";
        // The builder chain returns a configured generator that targets 450x300 with black fill.
        ThumbnailGenerator generator = ThumbnailGenerator.builder(ResizeHint.FILL_COLOR)
                .width(450).height(300).fillColor("#000000");

        try {
            byte[] thumbBytes = generator.forImage(FileIO.read(in));
            FileIO.write(thumbBytes, out);
        } catch (IOException e) {
            e.printStackTrace();
            // The trace is printed and then the failure is rethrown unchecked, so main stops.
            throw new RuntimeException(e);
        }
    }

    public static void videoExample() {
        String in = "/Volumes/itpl/images/thumb/video/sample.mp4";
        String out = "/Volumes/itpl/images/thumb/video/sample-thumb-1003.jpg";
        byte[] thumbBytes;
        try {
            // The static call takes only the bytes and the number 3, so no width, height or hint
            // from a builder applies here.
            thumbBytes = ThumbnailGenerator.generateVideoThumbnail(FileIO.read(in), 3);
            Tika tika = new Tika();
            // Prints the MIME type Tika detects in the produced bytes, which shows the format the
            // thumbnail really has.
            System.out.println(tika.detect(thumbBytes));
            FileIO.write(thumbBytes, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    public static void pdfExample() {
        String in = "/Volumes/itpl/images/thumb/pdf/cms.pdf";
        String out = "/Volumes/itpl/images/thumb/pdf/cms-thumb-12.jpeg";
        ThumbnailGenerator generator = ThumbnailGenerator.builder(ResizeHint.BLUR_IMAGE).
                width(450).height(300);

        try {
            // The number 12 is passed along with the PDF bytes, and the output file name carries
            // the same number.
            byte[] thumbBytes = generator.forPDF(FileIO.read(in), 12);
            FileIO.write(thumbBytes, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }
}
