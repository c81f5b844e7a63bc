package io.zalrilia.cv.thumbnails;

import static io.zalrilia.cv.Media.RED_THEN_BLUE;
import static io.zalrilia.cv.Media.assertColor;
import static io.zalrilia.cv.Media.assertSize;
import static io.zalrilia.cv.Media.read;
import static io.zalrilia.cv.Media.stripes;
import static io.zalrilia.cv.Media.video;
import static java.awt.Color.BLACK;
import static java.awt.Color.BLUE;
import static java.awt.Color.GREEN;
import static java.awt.Color.RED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zalrilia.cv.core.MediaTranscoderFactory;
import io.zalrilia.cv.options.ResizeHint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThumbnailGeneratorTest {

    private static byte[] video;
    private final ThumbnailGenerator generator =
            ThumbnailGenerator.builder(ResizeHint.FILL_COLOR).width(60).height(60).fillColor("#00FF00");

    @BeforeAll
    static void makeVideo(@TempDir Path dir) throws Exception {
        video = video(dir, RED_THEN_BLUE);
    }

    @Test
    void imageThumbnailUsesTheBuilderSettings() throws IOException {
        BufferedImage thumb = read(generator.forImage(stripes("png", 120, 60, RED)));
        assertSize(thumb, 60, 60);
        assertColor(GREEN, thumb, 30, 5);
        assertColor(RED, thumb, 30, 30);
    }

    @Test
    void fillColorDefaultsToBlack() throws IOException {
        BufferedImage thumb = read(ThumbnailGenerator.builder(ResizeHint.FILL_COLOR).width(60).height(60)
                .forImage(stripes("jpg", 120, 60, RED)));
        assertColor(BLACK, thumb, 30, 5);
    }

    @Test
    void videoThumbnailAtASecond() throws IOException {
        assertColor(RED, read(generator.forVideo(video, 1)), 30, 30);
        BufferedImage late = read(generator.forVideo(video, 3));
        assertSize(late, 60, 60);
        assertColor(BLUE, late, 30, 30);
        // past the end: the last frame
        assertColor(BLUE, read(generator.forVideo(video, 100)), 30, 30);
    }

    @Test
    void videoThumbnailAtAFrameNumber(@TempDir Path dir) throws Exception {
        assertColor(RED, read(generator.forVideoV1(video, 0)), 30, 30);
        assertColor(RED, read(generator.forVideoV1(video, 5)), 30, 30);
        assertColor(BLUE, read(generator.forVideoV1(video, 30)), 30, 30);
        IOException negative = assertThrows(IOException.class, () -> generator.forVideoV1(video, -1));
        assertEquals("Frame number must be between 0-256", negative.getMessage());
        // shorter than a second
        assertColor(GREEN, read(generator.forVideoV1(video(dir, "color=lime:s=64x48:r=10:d=0.5"), 20)), 30, 30);
    }

    @Test
    void ffmpegThumbnailIsAJpegOfTheVideo() throws IOException {
        byte[] thumb = ThumbnailGenerator.generateVideoThumbnail(video, 3);
        assertEquals("image/jpeg", MediaTranscoderFactory.tika.detect(thumb));
        BufferedImage image = read(thumb);
        assertSize(image, 64, 48);
        assertColor(BLUE, image, 32, 24);
        assertColor(RED, read(ThumbnailGenerator.generateVideoThumbnail(video, 1)), 32, 24);
        assertThrows(IOException.class, () -> ThumbnailGenerator.generateVideoThumbnail("no video".getBytes(), 1));
    }

    @Test
    void pdfThumbnailOfAPage() throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            PDPage second = new PDPage();
            doc.addPage(second);
            try (PDPageContentStream content = new PDPageContentStream(doc, second)) {
                content.setNonStrokingColor(RED);
                content.addRect(0, 0, second.getMediaBox().getWidth(), second.getMediaBox().getHeight());
                content.fill();
            }
            doc.save(pdf);
        }
        BufferedImage thumb = read(generator.forPDF(pdf.toByteArray(), 1));
        assertSize(thumb, 60, 60);
        assertColor(RED, thumb, 30, 30);
        assertColor(GREEN, thumb, 3, 30);

        IOException missing = assertThrows(IOException.class, () -> generator.forPDF(pdf.toByteArray(), 2));
        assertEquals("page-2 not found", missing.getMessage());
    }
}
