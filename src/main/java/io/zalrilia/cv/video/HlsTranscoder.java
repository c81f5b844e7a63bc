package io.zalrilia.cv.video;

import io.zalrilia.cv.utils.FileIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class HlsTranscoder {
    public static void main(String[] args) {
        try {
            byte[] videoBytes =
                    Files.readAllBytes(new File("/Volumes/shared/images/thumb/hls/bar.mp4").toPath());
            String outputDirectory = "/Volumes/shared/images/thumb/hls/output";
            transcodeToHLS(videoBytes, outputDirectory);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Segments the input into a VOD HLS playlist without re-encoding, writing output.m3u8 and
     * numbered segments into outputDirectory.
     */
    public static void transcodeToHLS(byte[] videoBytes, String outputDirectory) throws IOException {
        // Create a temporary file to store the video bytes
        File inputFile = File.createTempFile("input_video", ".mp4");
        FileIO.write(videoBytes, inputFile.getPath());
        // Check if the output directory exists, if not, create it
        File outputDir = new File(outputDirectory);
        if (!outputDir.exists()) {
            // The mkdirs result is ignored; if creation fails, ffmpeg reports the error and the
            // exit code check throws.
            outputDir.mkdirs();
        }

        // FFmpeg command for HLS encoding, one argument per path so spaces stay intact
        ProcessBuilder processBuilder = new ProcessBuilder(
                "/Users/devuser/Library/ffmpeg", "-i", inputFile.getAbsolutePath(), "-codec:", "copy",
                "-start_number", "0", "-hls_time", "10", "-hls_list_size", "0", "-f", "hls",
                outputDirectory + "/output.m3u8"
        );
        processBuilder.redirectErrorStream(true);

        try {
            Process process = processBuilder.start();

            // Handle the output
            try (InputStream inputStream = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // The merged output must be drained before waitFor, or ffmpeg can block on a full
                // pipe and never exit.
                while ((read = inputStream.read(buffer)) != -1) {
                    // print FFmpeg output to standard output
                    System.out.write(buffer, 0, read);
                }
            }
            // Wait for the process to finish
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("FFmpeg process exited with error code " + exitCode);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("FFmpeg process was interrupted", e);
        } finally {
            // Clean up the temporary file
            inputFile.delete();
        }
    }
}
