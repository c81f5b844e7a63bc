package io.zalrilia.cv.thumbnails;

import io.zalrilia.cv.core.MediaTranscoder;
import io.zalrilia.cv.core.MediaTranscoderFactory;
import io.zalrilia.cv.options.ResizeHint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Builder-style generator: builder() fixes the resize hint, and width, height and fill colour are
 * passed unchanged to the image transcoder for every output.
 */
public class ThumbnailGenerator {

    public static final int MAX_FRAME_NUMBER = 256;

    private ResizeHint resizeHint;
    private int width;
    private int height;

    private String fillColor;


    public static ThumbnailGenerator builder(ResizeHint resizeHint) {
        ThumbnailGenerator generator = new ThumbnailGenerator();
        generator.resizeHint = resizeHint;
        return generator;
    }


    public ThumbnailGenerator width(int width) {
        this.width = width;
        return this;
    }

    public ThumbnailGenerator height(int height) {
        this.height = height;
        return this;
    }

    public ThumbnailGenerator fillColor(String fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    public byte[] forImage(byte[] imageBytes) throws IOException {
        MediaTranscoder transcoder =  MediaTranscoderFactory.getResizeInstance(imageBytes, resizeHint)
                .width(width)
                .height(height)
                .fillColor(fillColor)
                .build();
                return transcoder.transcode();
    }


    public byte[] forVideoV1(byte[] videoBytes, int frameNumber) throws IOException {

        long start = System.currentTimeMillis();

        // Frame numbers are counted from zero here
        if (frameNumber < 0 || frameNumber > MAX_FRAME_NUMBER) {
            throw new IOException("Frame number must be between 0-" + MAX_FRAME_NUMBER);
        }
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(new ByteArrayInputStream(videoBytes));

        frameGrabber.start();

        // Microseconds are truncated to whole seconds, so a 2.9 s clip at 30 fps counts as 2 s and
        // 60 frames.
        int durationInSeconds = (int) (frameGrabber.getLengthInTime() / 1000000);
        int frameRate = (int) frameGrabber.getFrameRate();

        // Example: 25 fps over 4 s gives 100 frames, so a request for 200 becomes 100 - 25 = 75,
        // one second before the end. A video shorter than a second counts 0 frames, so frame 0.
        if (frameNumber > frameRate * durationInSeconds) {
            // there are less frames so grab a frame from the last second of this video
            frameNumber = Math.max((frameRate * durationInSeconds) - frameRate, 0);
        }

        int currentFrame = 0;
        byte[] b = null;
        Frame f;
        // Frames are decoded one by one from the start, so the cost grows with frameNumber; if the
        // stream ends first, b stays null and forImage refuses it.
        while ((f = frameGrabber.grabImage()) != null) {
            if (currentFrame == frameNumber) {
                if (f.image != null) {
                    System.out.println("Finished:" + (System.currentTimeMillis() - start) + " (ms)");

                    Java2DFrameConverter converter = new Java2DFrameConverter();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(converter.convert(f), "jpg", baos);
                    b = baos.toByteArray();
                    break;
                }
            }
            currentFrame++;
        }

        frameGrabber.stop();
        
        // The JPEG of the chosen frame is resized with the same settings as a plain image.
        return forImage(b);
    }

 



    public byte[] forVideo(byte[] videoBytes, int frameTime) throws IOException {
        long start = System.currentTimeMillis();
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(new ByteArrayInputStream(videoBytes));
        frameGrabber.start();

        // Get video duration in microseconds
        long videoDuration = frameGrabber.getLengthInTime();
        // Convert frameTime (given in seconds) to microseconds
        long expectedTime = frameTime * 1000000L;
        // Requests past the end are clamped to the last frame, one frame interval before the end.
        if (expectedTime > videoDuration) {
            expectedTime = videoDuration - (long) (1000000 / frameGrabber.getFrameRate());
        }
        System.out.println("Set Thumb for " + (expectedTime / 1000000D));
        // Set the frame grabber to the expected timestamp
        frameGrabber.setTimestamp(expectedTime);

        // Grab the frame at the set timestamp
        Frame frame = frameGrabber.grabImage();

        // Check if a valid frame was grabbed
        if (frame == null || frame.image == null) {
            frameGrabber.release();
            throw new IOException("Failed to grab frame from video.");
        }
        System.out.println("Finished:" + (System.currentTimeMillis() - start) + " (ms)");

        Java2DFrameConverter converter = new Java2DFrameConverter();
        BufferedImage image = converter.getBufferedImage(frame);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", baos);
        byte[] b = baos.toByteArray();

        // The no-frame path above releases the grabber before it throws.
        frameGrabber.stop();
        frameGrabber.release();

        return forImage(b);
    }


    public static byte[] generateVideoThumbnail(byte[] videoBytes, int frameTime) throws IOException {
        // frameTime is the seek time in seconds; splitting on whitespace breaks any path
        // containing spaces.
        String command = "/Users/devuser/Library/ffmpeg -i pipe:0 -ss " + frameTime + " -vframes 1 -f image2pipe -vcodec mjpeg pipe:1";
        ProcessBuilder processBuilder = new ProcessBuilder(command.split("\\s+"));
        // Only stdout carries the image; ffmpeg's log goes to this process's stderr.
        processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = processBuilder.start();

        // Write to FFmpeg's stdin
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(videoBytes);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int length;

            // Input is written on its own thread while stdout is read below. ffmpeg exits once it
            // has its frame, so the rest of the input may meet a closed pipe.
            new Thread(() -> {
                try (OutputStream stdin = process.getOutputStream()) {
                    inputStream.transferTo(stdin);
                } catch (IOException ignored) {
                }
            }).start();

            // Read FFmpeg's stdout
            while ((length = process.getInputStream().read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            // ffmpeg writes nothing when it can't read the input or has no frame at frameTime.
            if (outputStream.size() == 0) {
                throw new IOException("ffmpeg wrote no frame");
            }

            return outputStream.toByteArray();
        }catch (IOException ie){
            throw new IOException("Error processing video bytes with FFmpeg.", ie);
        } finally {
            process.destroy();
        }
    }


    public byte[] forPDF(byte[] pdfBytes, int page) throws IOException {
        PDDocument doc = Loader.loadPDF(pdfBytes);

        int pageCount = doc.getNumberOfPages();

        // page is a zero-based index
        if (page >= pageCount || page < 0) {
            doc.close();
            throw new IOException("page-" + page + " not found");
        }
        PDFRenderer renderer = new PDFRenderer(doc);
        BufferedImage pageImage = renderer.renderImage(page);
        doc.close();
        ByteArrayOutputStream pageImageBytesStream = new ByteArrayOutputStream();
        ImageIO.write(pageImage, "jpeg", pageImageBytesStream);
        byte[] pageImageBytes = pageImageBytesStream.toByteArray();
        return forImage(pageImageBytes);
    }


}
