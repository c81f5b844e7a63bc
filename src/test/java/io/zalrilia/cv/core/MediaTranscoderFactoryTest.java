package io.zalrilia.cv.core;

import static io.zalrilia.cv.Media.assertColor;
import static io.zalrilia.cv.Media.assertSize;
import static io.zalrilia.cv.Media.read;
import static io.zalrilia.cv.Media.stripes;
import static java.awt.Color.BLACK;
import static java.awt.Color.BLUE;
import static java.awt.Color.GREEN;
import static java.awt.Color.RED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalrilia.cv.image.resizers.AbstractImageResizer;
import io.zalrilia.cv.image.resizers.BlurredResizer;
import io.zalrilia.cv.image.resizers.ColorFillResizer;
import io.zalrilia.cv.image.resizers.CroppingResizer;
import io.zalrilia.cv.image.resizers.ScalingResizerByHeight;
import io.zalrilia.cv.image.resizers.ScalingResizerByWidth;
import io.zalrilia.cv.image.resizers.StretchingResizer;
import io.zalrilia.cv.options.ResizeHint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class MediaTranscoderFactoryTest {

    private static BufferedImage resize(byte[] source, ResizeHint hint, int width, int height) throws IOException {
        byte[] out = MediaTranscoderFactory.getResizeInstance(source, hint)
                .width(width).height(height).fillColor("#0000FF").build().transcode();
        assertEquals("image/jpeg", MediaTranscoderFactory.tika.detect(out));
        return read(out);
    }

    @Test
    void eachHintPlacesTheImageItsOwnWay() throws IOException {
        // 400x200: green outer quarters around a red centre
        byte[] source = stripes("jpg", 400, 200, GREEN, RED, RED, GREEN);

        BufferedImage fill = resize(source, ResizeHint.FILL_COLOR, 200, 200);
        assertSize(fill, 200, 200);
        assertColor(BLUE, fill, 100, 20);
        assertColor(RED, fill, 100, 100);
        assertColor(BLUE, fill, 100, 180);

        BufferedImage blur = resize(source, ResizeHint.BLUR_IMAGE, 200, 200);
        assertSize(blur, 200, 200);
        Color bar = new Color(blur.getRGB(100, 20));
        assertTrue(bar.getRed() > 150 && bar.getBlue() < 100, "blurred copy behind the bars: " + bar);
        assertColor(RED, blur, 100, 100);

        BufferedImage crop = resize(source, ResizeHint.CROP, 100, 100);
        assertSize(crop, 100, 100);
        assertColor(RED, crop, 3, 50);
        assertColor(RED, crop, 96, 50);

        BufferedImage byWidth = resize(source, ResizeHint.MATCH_WIDTH, 100, 300);
        assertSize(byWidth, 100, 50);
        assertColor(GREEN, byWidth, 5, 25);

        BufferedImage byHeight = resize(source, ResizeHint.MATCH_HEIGHT, 300, 100);
        assertSize(byHeight, 200, 100);
        assertColor(GREEN, byHeight, 5, 50);

        BufferedImage stretch = resize(source, ResizeHint.STRETCH, 100, 100);
        assertSize(stretch, 100, 100);
        assertColor(GREEN, stretch, 5, 50);
        assertColor(RED, stretch, 50, 50);
    }

    @Test
    void convertsPngAndWebpBeforeResizing() throws IOException {
        BufferedImage fromPng = resize(stripes("png", 40, 20, RED, BLUE), ResizeHint.STRETCH, 80, 40);
        assertColor(RED, fromPng, 10, 20);
        assertColor(BLUE, fromPng, 70, 20);

        byte[] webp = Objects.requireNonNull(getClass().getResourceAsStream("/sample.webp")).readAllBytes();
        assertEquals("image/webp", MediaTranscoderFactory.tika.detect(webp));
        BufferedImage fromWebp = resize(webp, ResizeHint.STRETCH, 80, 40);
        assertColor(RED, fromWebp, 10, 20);
        assertColor(BLUE, fromWebp, 70, 20);
    }

    @Test
    void resizersTakeAnImageWithAlpha() throws IOException {
        byte[] png = stripes("png", 40, 40, RED);
        List<Function<byte[], AbstractImageResizer>> resizers = List.of(ColorFillResizer::of, BlurredResizer::of,
                CroppingResizer::of, ScalingResizerByWidth::of, ScalingResizerByHeight::of, StretchingResizer::of);
        for (Function<byte[], AbstractImageResizer> resizer : resizers) {
            BufferedImage out = read(resizer.apply(png).width(20).height(20).build().transcode());
            assertColor(RED, out, 10, 10);
        }
    }

    @Test
    void ofDefaultsToColorFill() throws IOException {
        BufferedImage out = read(AbstractImageResizer.of(stripes("jpg", 100, 50, RED)).width(100).height(100)
                .build().transcode());
        assertColor(BLACK, out, 50, 10);
        assertColor(RED, out, 50, 50);
    }

    @Test
    void buildRefusesMissingBytesOrDimensions() throws IOException {
        IllegalArgumentException noBytes = assertThrows(IllegalArgumentException.class,
                () -> CroppingResizer.of(null).width(10).height(10).build());
        assertEquals(MediaTranscoder.ERR_IMG_BYTES_MISSING, noBytes.getMessage());

        AbstractImageResizer noSize = MediaTranscoderFactory.getResizeInstance(stripes("jpg", 10, 10, RED), ResizeHint.CROP);
        assertEquals(MediaTranscoder.ERR_RESIZE_DIMENSION_MISSING,
                assertThrows(IllegalArgumentException.class, noSize::build).getMessage());
    }

    @Test
    void drawsImageAndTextWatermarks() throws IOException {
        Color grey = new Color(128, 128, 128);
        byte[] source = stripes("jpg", 300, 300, grey);
        // 20x80 black mark: x 170..190, y 110..190; the text sits on the bottom 30 rows
        byte[] mark = stripes("jpg", 20, 80, BLACK);

        BufferedImage plain = read(MediaTranscoderFactory.getResizeInstance(source, ResizeHint.CROP)
                .width(200).height(200).build().transcode());
        assertColor(grey, plain, 180, 120);
        assertColor(grey, plain, 150, 185);

        BufferedImage marked = read(MediaTranscoderFactory.getResizeInstance(source, ResizeHint.CROP)
                .width(200).height(200).watermarkBytes(mark)
                .watermarkText("ZAL").fontSize(10).fontColor("#FFFFFF").transparency(0.5)
                .build().transcode());
        // the image mark halves the grey; the text blend leaves the rest of the image alone
        assertColor(new Color(64, 64, 64), marked, 180, 120);
        assertColor(grey, marked, 20, 20);
        int brightest = 0;
        for (int x = 100; x < 200; x++) {
            for (int y = 165; y < 195; y++) {
                brightest = Math.max(brightest, marked.getRGB(x, y) & 0xff);
            }
        }
        assertTrue(brightest > 160, "white text at the bottom right: " + brightest);

        // MATCH_WIDTH gives 100x100 here: the marks sit on that image, and one larger than it is cut to fit
        BufferedImage scaled = read(MediaTranscoderFactory.getResizeInstance(source, ResizeHint.MATCH_WIDTH)
                .width(100).watermarkBytes(stripes("jpg", 400, 400, BLACK)).build().transcode());
        assertSize(scaled, 100, 100);
        assertColor(new Color(64, 64, 64), scaled, 50, 50);
    }
}
