/*
 * Reads, writes and opens local files by path for the examples and the HLS transcoder.
 */
package io.zalrilia.cv.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileIO {

    public static byte[] read(String path) throws IOException {
        return Files.readAllBytes(Path.of(path));
    }

    /**
     * Creates the file, or replaces what it held.
     */
    public static void write(byte[] bytes, String path) throws IOException {
        Files.write(Path.of(path), bytes);
    }

    /**
     * The caller owns the returned stream and closes it.
     */
    public static InputStream open(String path) throws IOException {
        return Files.newInputStream(Path.of(path));
    }
}
