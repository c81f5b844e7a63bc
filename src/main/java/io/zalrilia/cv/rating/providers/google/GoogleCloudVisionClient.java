/*
 * Samples frames from a video, or the lone frame of a still image, and has Google Cloud Vision
 * rate each one for safe search. It then tallies how often each rating appears. Frames are decoded
 * with FFmpeg, re-encoded as JPEG, and split into batches of up to 16. Each batch runs as a
 * BatchExecutorTask on its own pool thread. All tasks share one AnalyzerSession, which merges
 * results regardless of finish order, and one CountDownLatch that the calling thread waits on
 * before copying the counts into the report. A frame that the service fails to rate fails the call.
 */
package io.zalrilia.cv.rating.providers.google;

import com.google.cloud.vision.v1.AnnotateImageRequest;
import com.google.cloud.vision.v1.Feature;
import com.google.cloud.vision.v1.Image;
import com.google.cloud.vision.v1.ImageAnnotatorClient;
import com.google.protobuf.ByteString;

import io.zalrilia.cv.client.CloudVisionSettings;
import io.zalrilia.cv.rating.ConfidenceCalculator;
import io.zalrilia.cv.rating.ContentAnalysis;
import io.zalrilia.cv.rating.ContentRating;
import io.zalrilia.cv.rating.ContentRatingExecutor;
import io.zalrilia.cv.rating.ContentReport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.Java2DFrameConverter;

public class GoogleCloudVisionClient implements ContentRatingExecutor {
    /**
     * Upper bound on requests per batchAnnotateImages call; it also drives the batch count and the
     * grouping loop.
     */
    public static final int MAX_RECORDS_PER_BATCH = 16;
    private CloudVisionSettings settings;
    private ImageAnnotatorClient client;
    private ConfidenceCalculator confidence;

    public GoogleCloudVisionClient(CloudVisionSettings settings, ImageAnnotatorClient client) {
        this.settings = settings;
        this.client = client;
        this.confidence = new GCVConfidence();
    }

    private ContentReport analyzeMedia(byte[] videoBytes) throws IOException {
        Feature feat = Feature.newBuilder().setType(Feature.Type.SAFE_SEARCH_DETECTION).build();
        List<AnnotateImageRequest> requests = new ArrayList<>();
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(new ByteArrayInputStream(videoBytes));
        frameGrabber.start();
        // getLengthInTime is in microseconds, and integer division truncates, so anything shorter
        // than one second yields 0 and is treated as a still image.
        int durationInSeconds = (int) (frameGrabber.getLengthInTime() / (1000 * 1000));
        boolean isImage = durationInSeconds == 0;
        System.out.println("Video duration is : " + durationInSeconds);
        Frame frame;
        int frameRate = (int) frameGrabber.getFrameRate();
        int frameNumber = 0;
        // Frames within the first getInitialSkipDuration seconds are skipped; for example, 30 fps
        // with a 2-second skip gives 60, so sampling starts after frame 60.
        int startFrameNumber = frameRate * settings.getInitialSkipDuration();
        while ((frame = frameGrabber.grabImage()) != null) {
            if ((frameNumber > startFrameNumber || isImage)) {
                // Past the skip, only multiples of the interval are kept: with start 60 and
                // interval 15, frames 75, 90 and 105 are sent. For a still image every grabbed
                // frame is sent. The interval must be nonzero, because the modulo is evaluated
                // before the isImage check.
                if (frameNumber % settings.getFrameGrabberInterval() == 0 || isImage) {
                    // Frames that carry no picture data add no request.
                    if (frame.image != null) {
                        Java2DFrameConverter converter = new Java2DFrameConverter();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The frame is re-encoded as JPEG bytes, which become the request's image
                        // content.
                        ImageIO.write(converter.convert(frame), "jpg", baos);
                        byte[] frameBytes = baos.toByteArray();
                        ByteString frameBytesString = ByteString.copyFrom(frameBytes);
                        Image img = Image.newBuilder().setContent(frameBytesString).build();
                        AnnotateImageRequest request =
                                AnnotateImageRequest.newBuilder().addFeatures(feat).setImage(img).build();
                        requests.add(request);
                    }
                }
            }
            frameNumber++;
        }
        frameGrabber.stop();
        int totalRequestsCount = requests.size();
        // Rounds up: 33 requests give ceil(33/16.0) = 3 batches, and zero requests give 0.
        int batchCount = (int) Math.ceil(totalRequestsCount / (double) MAX_RECORDS_PER_BATCH);
        System.out.println(String.format("Frame Rate:- %d,Total Frames:- %d, No's of Requests:- %d, No's of Batch:- %d", frameRate, frameNumber, requests.size(), batchCount));

        List<BatchExecutorTask> batchTaskPool = new ArrayList<>();
        BatchExecutorTask runningTask = null;

        AnalyzerSession session = AnalyzerSession.create();
        // totalFramesAnalyzed is the number of sampled frames sent.
        ContentReport contentReport = new ContentReport(totalRequestsCount);
        System.out.println("Batch Count:-" + batchCount);
        // One count per batch; each task counts down in its finally block, so await returns once
        // every batch has ended, whether it succeeded or failed. With zero batches it returns at
        // once.
        CountDownLatch latch = new CountDownLatch(batchCount);

        // Submit all the request in batches of MAX records.
        int counter = 0;
        int batchNumber = 0;
        for (AnnotateImageRequest req : requests) {
            // After each submit, counter holds the current task's size. A new task starts on the
            // first request and whenever the current task reaches 16. With 33 requests this yields
            // batches 0, 1 and 2 holding 16, 16 and 1, which matches batchCount and the latch.
            if (counter == MAX_RECORDS_PER_BATCH || counter == 0) {
                runningTask = BatchExecutorTask.create(batchNumber++).session(session).countDownLatch(latch).client(client);
                batchTaskPool.add(runningTask);
            }
            counter = runningTask.submit(req);
        }
        //Process the batches asynchronously so that irrespective to sequence of batches
        //result will get merged without ordering.
        final ExecutorService executorService = Executors.newFixedThreadPool(Math.max(1, batchCount));
        batchTaskPool.forEach(task -> executorService.submit(task));


        try {
            // The session counts are complete only after every batch has counted down.
            latch.await();
            session.close();
            if (session.getErrorCount().get() > 0) {
                throw new IOException(session.getErrorCount() + " of " + totalRequestsCount + " frames were not rated");
            }
            Map<ContentRating, AtomicInteger> observations = session.getObservations();
            // Each distinct rating becomes one ContentAnalysis carrying its total occurrences
            // across all batches.
            if (!observations.isEmpty()) {
                observations.keySet().forEach(rating ->
                        contentReport.put(ContentAnalysis.of(rating, observations.get(rating).get())));
            } else {
                System.out.println("No Observation found");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the report is then returned without any analyses,
            // because copying happens only after await succeeds.
            Thread.currentThread().interrupt();
            System.err.println("Main thread was interrupted.");
        } finally {
            executorService.shutdown();
        }

        return contentReport;
    }

    @Override
    public ContentReport process(byte[] bytes) throws IOException {
        try {
            return analyzeMedia(bytes);
        } finally {
            // Closes the injected Vision client, so this instance serves a single process call.
            client.close();
        }
    }
}
