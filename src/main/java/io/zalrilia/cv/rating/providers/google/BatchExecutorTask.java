/*
 * Runs one batch of safe-search requests against Google Cloud Vision on a pool thread and folds
 * the results into a shared AnalyzerSession. Build it with create, give it a session, client and
 * latch through the chained setters, fill it with submit, then run it. All three collaborators
 * must be set before run, because run and its finally block use them. Each response without an
 * error becomes five ContentRating values, one per RatingLabel, scored by GCVConfidence.
 */
package io.zalrilia.cv.rating.providers.google;

import com.google.cloud.vision.v1.AnnotateImageRequest;
import com.google.cloud.vision.v1.AnnotateImageResponse;
import com.google.cloud.vision.v1.ImageAnnotatorClient;
import com.google.cloud.vision.v1.Likelihood;
import com.google.cloud.vision.v1.SafeSearchAnnotation;

import io.zalrilia.cv.rating.ConfidenceCalculator;
import io.zalrilia.cv.rating.ContentRating;
import io.zalrilia.cv.rating.RatingLabel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BatchExecutorTask implements Runnable {
    private ImageAnnotatorClient client;
    private AnalyzerSession session;
    private List<AnnotateImageRequest> requests;
    private int batchNumber;
    private CountDownLatch countDownLatch;

    private BatchExecutorTask() {
    }

    public static BatchExecutorTask create(int batchNumber) {
        BatchExecutorTask task = new BatchExecutorTask();
        task.batchNumber = batchNumber;
        task.requests = new ArrayList<>();
        return task;
    }

    public BatchExecutorTask session(AnalyzerSession session) {
        this.session = session;
        return this;
    }

    public BatchExecutorTask client(ImageAnnotatorClient client) {
        this.client = client;
        return this;
    }

    public BatchExecutorTask countDownLatch(CountDownLatch countDownLatch) {
        this.countDownLatch = countDownLatch;
        return this;
    }

    /**
     * Returns the batch size after the add; the caller compares it with the batch limit to decide
     * when to start a new task.
     */
    public int submit(AnnotateImageRequest req) {
        requests.add(req);
        return requests.size();
    }

    @Override
    public void run() {
        try {
            long startTime = System.currentTimeMillis();
            // A single blocking call covers the whole batch, and the timing below includes it.
            List<AnnotateImageResponse> responses = client.batchAnnotateImages(requests).getResponsesList();
            ConfidenceCalculator confidence = new GCVConfidence();
            for (AnnotateImageResponse res : responses) {
                // An error response is counted in the session and carries no annotation to parse.
                if (res.hasError()) {
                    System.out.printf("Error: %s\n", res.getError().getMessage());
                    session.recordError();
                    continue;
                }
                SafeSearchAnnotation annotation = res.getSafeSearchAnnotation();
                Map<RatingLabel, Likelihood> resultMap = new HashMap<>();
                resultMap.put(RatingLabel.ADULT, annotation.getAdult());
                resultMap.put(RatingLabel.RACY, annotation.getRacy());
                resultMap.put(RatingLabel.MEDICAL, annotation.getMedical());
                resultMap.put(RatingLabel.SPOOFED, annotation.getSpoof());
                resultMap.put(RatingLabel.VIOLENCE, annotation.getViolence());
                // Each label's Likelihood enum number is used as the score; for example LIKELY is
                // 4, which GCVConfidence maps to HIGH.
                resultMap.keySet().forEach(key -> {
                    String label = String.valueOf(key);
                    Likelihood result = resultMap.get(key);
                    int score = result.getNumber();
                    ContentRating rating = ContentRating.of(label, score, confidence.calculate(score));
                    session.recordObservation(rating);
                });
            }

            long finishTime = System.currentTimeMillis();
            // Elapsed milliseconds for the remote call plus the parsing loop.
            int responseTime = (int) (finishTime - startTime);
            session.completeBatch(batchNumber, responseTime);
            System.out.println(String.format("Batch %d with %d records finished in %d ms.", batchNumber, requests.size(), responseTime));
        } catch (Exception | Error e) {
            e.printStackTrace();
            // A failed call rates none of the batch's frames.
            requests.forEach(request -> session.recordError());
        } finally {
            // Runs even after a failure, so a failed batch still releases the thread waiting on
            // the latch.
            this.countDownLatch.countDown();
        }
    }
}
