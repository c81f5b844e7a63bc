/*
 * Rates a single still image with Google Cloud Vision safe search in one synchronous call, with no
 * frame decoding or batching. The bytes are sent unchanged as the image content. Every label in
 * the response becomes its own ContentAnalysis with an occurrence count of 1. The report therefore
 * lists five entries per response rather than merged tallies.
 */
package io.zalrilia.cv.rating.providers.google;

import com.google.cloud.vision.v1.AnnotateImageRequest;
import com.google.cloud.vision.v1.AnnotateImageResponse;
import com.google.cloud.vision.v1.Feature;
import com.google.cloud.vision.v1.Image;
import com.google.cloud.vision.v1.ImageAnnotatorClient;
import com.google.cloud.vision.v1.Likelihood;
import com.google.cloud.vision.v1.SafeSearchAnnotation;
import com.google.protobuf.ByteString;

import io.zalrilia.cv.rating.ConfidenceCalculator;
import io.zalrilia.cv.rating.ContentAnalysis;
import io.zalrilia.cv.rating.ContentRating;
import io.zalrilia.cv.rating.ContentRatingExecutor;
import io.zalrilia.cv.rating.ContentReport;
import io.zalrilia.cv.rating.RatingLabel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageRatingClient implements ContentRatingExecutor {

    private final ImageAnnotatorClient client;

    public ImageRatingClient(ImageAnnotatorClient client) {
        this.client = client;
    }


    /**
     * Builds one request, waits for its response, and fills the report's lists directly instead of
     * through put.
     */
    private ContentReport analyzeMedia(byte[] frameBytes) throws IOException {
        long startTime = System.currentTimeMillis();
        Feature feat = Feature.newBuilder().setType(Feature.Type.SAFE_SEARCH_DETECTION).build();
        List<AnnotateImageRequest> requests = new ArrayList<>();
        // The input bytes go into the request as-is, so they must already be in an image format
        // the service accepts.
        ByteString frameBytesString = ByteString.copyFrom(frameBytes);
        Image img = Image.newBuilder().setContent(frameBytesString).build();

        AnnotateImageRequest request =
                AnnotateImageRequest.newBuilder().addFeatures(feat).setImage(img).build();
        requests.add(request);

        // The frame count is 1 because exactly one image is submitted.
        ContentReport contentReport = new ContentReport(1);

        List<AnnotateImageResponse> responses = client.batchAnnotateImages(requests).getResponsesList();
        ConfidenceCalculator confidence = new GCVConfidence();
        List<ContentRating> ratings = new ArrayList<>();
        List<ContentAnalysis> details = new ArrayList<>();
        for (AnnotateImageResponse res : responses) {
            // An error response carries no annotation, so it fails the call instead of rating it.
            if (res.hasError()) {
                throw new IOException("Error: " + res.getError().getMessage());
            }
            SafeSearchAnnotation annotation = res.getSafeSearchAnnotation();
            Map<RatingLabel, Likelihood> resultMap = new HashMap<>();
            resultMap.put(RatingLabel.ADULT, annotation.getAdult());
            resultMap.put(RatingLabel.RACY, annotation.getRacy());
            resultMap.put(RatingLabel.MEDICAL, annotation.getMedical());
            resultMap.put(RatingLabel.SPOOFED, annotation.getSpoof());
            resultMap.put(RatingLabel.VIOLENCE, annotation.getViolence());
            // The rating and its analysis are built together, so ratings and details stay
            // index-aligned; for example, an adult score of LIKELY (4) yields a HIGH-confidence
            // rating counted once.
            resultMap.keySet().forEach(key -> {
                String label = String.valueOf(key);
                Likelihood result = resultMap.get(key);
                int score = result.getNumber();
                ContentRating rating = ContentRating.of(label, score, confidence.calculate(score));
                ratings.add(rating);
                ContentAnalysis analysis = ContentAnalysis.of(rating, 1);
                details.add(analysis);
            });
        }

        // Setting both lists at once keeps them consistent, which put would otherwise do one item
        // at a time.
        contentReport.setRatings(ratings);
        contentReport.setContent(details);
        long finishTime = System.currentTimeMillis();
        int responseTime = (int) (finishTime - startTime);
        System.out.printf("[%d]ms Image Rating finished%n", responseTime);
        contentReport.setTotalFramesAnalyzed(1);
        return contentReport;
    }

    @Override
    public ContentReport process(byte[] bytes) throws IOException {
        try {
            return analyzeMedia(bytes);
        } finally {
            // Closes the injected client, so each ImageRatingClient handles a single process call.
            client.close();
        }
    }
}
