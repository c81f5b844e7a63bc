package io.zalrilia.cv.client;

import static io.zalrilia.cv.Media.RED_THEN_BLUE;
import static io.zalrilia.cv.Media.stripes;
import static io.zalrilia.cv.Media.video;
import static io.zalrilia.cv.rating.Confidence.VERY_HIGH;
import static io.zalrilia.cv.rating.Confidence.VERY_LOW;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.zalrilia.cv.options.ContentType;
import io.zalrilia.cv.rating.ContentAnalysis;
import io.zalrilia.cv.rating.ContentRating;
import io.zalrilia.cv.rating.ContentReport;
import io.zalrilia.cv.rating.RatingLabel;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import vision.VisionStub;

/**
 * Rates through the unchanged client against the Cloud Vision stand-in, reached through the JVM's
 * proxy and trust store settings.
 */
class ProvidersTest {

    private static VisionStub stub;

    @BeforeAll
    static void startStandIn(@TempDir Path dir) throws Exception {
        stub = VisionStub.start(dir, 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(stub.proxyPort()));
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", VisionStub.PASSWORD);
    }

    @AfterAll
    static void stopStandIn() throws Exception {
        stub.close();
    }

    private static ContentReport rate(CloudVisionSettings.Builder settings, byte[] bytes) throws Exception {
        return Providers.build(settings.credentialStream(Files.newInputStream(stub.credentials())).build()).process(bytes);
    }

    /** Every label at one score that GCVConfidence rates VERY_LOW. */
    private static Set<ContentRating> all(int score) {
        return Arrays.stream(RatingLabel.values())
                .map(label -> ContentRating.of(label.name(), score, VERY_LOW))
                .collect(Collectors.toSet());
    }

    @Test
    void ratesAnImageFromItsPixels() throws Exception {
        ContentReport blue = rate(new CloudVisionSettings.Builder(), stripes("jpg", 40, 40, Color.BLUE));
        assertEquals(5, blue.getRatings().size());
        assertEquals(all(1), new HashSet<>(blue.getRatings()));
        assertEquals(1, blue.getTotalFramesAnalyzed());

        Set<ContentRating> red = new HashSet<>(rate(new CloudVisionSettings.Builder(),
                stripes("jpg", 40, 40, Color.RED)).getRatings());
        Set<ContentRating> expected = new HashSet<>(all(1));
        expected.remove(ContentRating.of("VIOLENCE", 1, VERY_LOW));
        expected.add(ContentRating.of("VIOLENCE", 5, VERY_HIGH));
        assertEquals(expected, red);
    }

    @Test
    void ratesAVideoInMergedBatches(@TempDir Path dir) throws Exception {
        // 10 fps: past the first second every second frame is sampled, frames 12 to 118, in 4 batches
        ContentReport report = rate(new CloudVisionSettings.Builder().contentType(ContentType.VIDEO)
                .initialSkipDuration(1).frameGrabberInterval(2), video(dir, RED_THEN_BLUE));

        assertEquals(54, report.getTotalFramesAnalyzed());
        Map<ContentRating, Integer> counts = report.getContent().stream()
                .collect(Collectors.toMap(ContentAnalysis::getRating, ContentAnalysis::getOccurrences));
        assertEquals(4, counts.get(ContentRating.of("VIOLENCE", 5, VERY_HIGH)));
        assertEquals(50, counts.get(ContentRating.of("VIOLENCE", 1, VERY_LOW)));
        assertEquals(54, counts.get(ContentRating.of("ADULT", 1, VERY_LOW)));
        assertEquals(6, counts.size());
    }

    @Test
    void refusesMissingOrUnreadableCredentials() {
        IllegalAccessException missing = assertThrows(IllegalAccessException.class,
                () -> Providers.build(new CloudVisionSettings.Builder().build()));
        assertEquals("Credential stream is required to perform authorization", missing.getMessage());

        IllegalAccessException unreadable = assertThrows(IllegalAccessException.class, () -> Providers.build(
                new CloudVisionSettings.Builder().credentialStream(new ByteArrayInputStream("{}".getBytes())).build()));
        assertEquals("Unable to read from Credential Stream", unreadable.getMessage());
    }

    @Test
    void anErrorResponseFailsTheImageRating() {
        IOException error = assertThrows(IOException.class,
                () -> rate(new CloudVisionSettings.Builder(), "not an image".getBytes(StandardCharsets.UTF_8)));
        assertEquals("Error: Bad image data.", error.getMessage());
    }

    @Test
    void aFailedBatchFailsTheVideoRating(@TempDir Path dir) throws Exception {
        // 17 sampled noisy 720p frames: the batch of 16 is over the 4 MiB that the stand-in's gRPC
        // server takes, the batch of 1 is not
        byte[] video = video(dir, "color=black:s=1280x720:r=10:d=1.8,noise=alls=100:allf=t");
        IOException error = assertThrows(IOException.class, () -> rate(new CloudVisionSettings.Builder()
                .contentType(ContentType.VIDEO).initialSkipDuration(0).frameGrabberInterval(1), video));
        assertEquals("16 of 17 frames were not rated", error.getMessage());
    }
}
