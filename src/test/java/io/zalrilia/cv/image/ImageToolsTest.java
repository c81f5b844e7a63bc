package io.zalrilia.cv.image;

import static io.zalrilia.cv.Media.assertColor;
import static io.zalrilia.cv.Media.assertSize;
import static io.zalrilia.cv.Media.read;
import static io.zalrilia.cv.Media.stripes;
import static java.awt.Color.BLACK;
import static java.awt.Color.BLUE;
import static java.awt.Color.RED;
import static java.awt.Color.WHITE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalrilia.Smoother;
import io.zalrilia.cv.core.MediaTranscoderFactory;
import io.zalrilia.cv.image.converters.ImageConverter;
import io.zalrilia.cv.image.resizers.WatermarkResizer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageToolsTest {

    @Test
    void convertsPngToJpeg() throws Exception {
        byte[] jpg = ImageConverter.convertToJpg(stripes("png", 40, 20, RED, BLUE));
        assertEquals("image/jpeg", MediaTranscoderFactory.tika.detect(jpg));
        BufferedImage image = read(jpg);
        assertSize(image, 40, 20);
        assertColor(RED, image, 5, 10);
        assertColor(BLUE, image, 35, 10);
    }

    @Test
    void watermarkResizerStretchesAndBlendsAtBottomRight() throws Exception {
        Color grey = new Color(128, 128, 128);
        WatermarkResizer resizer = new WatermarkResizer();
        resizer.setImageBytes(stripes("jpg", 100, 100, grey));
        resizer.setWidth(200);
        resizer.setHeight(100);
        resizer.setWatermarkBytes(stripes("jpg", 40, 20, BLACK));

        BufferedImage out = read(resizer.transcode());
        assertSize(out, 200, 100);
        assertColor(new Color(64, 64, 64), out, 170, 80);
        assertColor(grey, out, 10, 10);
        assertColor(grey, out, 140, 80);

        // PNGs with alpha, and a watermark larger than the image, which is cut to fit
        resizer.setImageBytes(stripes("png", 100, 100, WHITE));
        resizer.setWidth(50);
        resizer.setWatermarkBytes(stripes("png", 80, 80, BLACK));
        BufferedImage cut = read(resizer.transcode());
        assertSize(cut, 50, 100);
        assertColor(grey, cut, 25, 50);
    }

    @Test
    void smoothBlursTheFileInPlace(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("edge.png");
        Files.write(file, stripes("png", 20, 20, BLACK, WHITE));

        Smoother.smooth(file.toString());

        BufferedImage out = read(Files.readAllBytes(file));
        assertSize(out, 20, 20);
        assertColor(BLACK, out, 2, 10);
        int edge = out.getRGB(9, 10) & 0xff;
        assertTrue(edge > 20 && edge < 235, "edge softened: " + edge);

        Path missing = dir.resolve("missing.png");
        Smoother.smooth(missing.toString());
        assertTrue(Files.notExists(missing));
    }
}
