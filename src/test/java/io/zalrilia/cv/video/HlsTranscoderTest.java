package io.zalrilia.cv.video;

import static io.zalrilia.cv.Media.RED_THEN_BLUE;
import static io.zalrilia.cv.Media.video;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HlsTranscoderTest {

    @Test
    void writesPlaylistAndItsSegments(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("hls/out");
        HlsTranscoder.transcodeToHLS(video(dir, RED_THEN_BLUE), out.toString());

        List<String> playlist = Files.readAllLines(out.resolve("output.m3u8"));
        assertTrue(playlist.contains("#EXT-X-ENDLIST"), String.valueOf(playlist));
        List<String> segments = playlist.stream().filter(l -> !l.startsWith("#")).collect(Collectors.toList());
        assertFalse(segments.isEmpty());
        for (String segment : segments) {
            assertTrue(Files.size(out.resolve(segment)) > 0, segment);
        }
    }
}
