package io.zalrilia.cv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * Draws test images, makes test videos with the ffmpeg program, and checks pixels.
 */
public class Media {

    /** An image of equal vertical stripes, left to right; a PNG has an alpha channel. */
    public static byte[] stripes(String format, int width, int height, Color... colors) throws IOException {
        BufferedImage image = new BufferedImage(width, height,
                format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < colors.length; i++) {
            g.setColor(colors[i]);
            g.fillRect(i * width / colors.length, 0, width / colors.length, height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    public static BufferedImage read(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    public static void assertSize(BufferedImage image, int width, int height) {
        assertEquals(width + "x" + height, image.getWidth() + "x" + image.getHeight());
    }

    public static void assertColor(Color expected, BufferedImage image, int x, int y) {
        Color c = new Color(image.getRGB(x, y));
        assertTrue(Math.abs(c.getRed() - expected.getRed()) < 40 && Math.abs(c.getGreen() - expected.getGreen()) < 40
                && Math.abs(c.getBlue() - expected.getBlue()) < 40, "at " + x + "," + y + ": " + c + ", expected " + expected);
    }

    /** An MP4 from an ffmpeg lavfi graph, with its index at the start. */
    public static byte[] video(Path dir, String graph) throws Exception {
        Path out = dir.resolve("video.mp4");
        Process ffmpeg = new ProcessBuilder("/Users/devuser/Library/ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", graph, "-pix_fmt", "yuv420p", "-c:v", "mpeg4", "-q:v", "2", "-movflags", "+faststart", out.toString())
                .inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        return Files.readAllBytes(out);
    }

    /** Red for two seconds, then blue for ten; the noise makes it larger than a pipe's buffer. */
    public static final String RED_THEN_BLUE = "color=red:s=64x48:r=10:d=2[a];color=blue:s=64x48:r=10:d=10[b];"
            + "[a][b]concat=n=2,noise=alls=20:allf=t[out0]";
}
