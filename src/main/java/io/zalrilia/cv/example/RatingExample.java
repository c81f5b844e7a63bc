/*
 * Example that rates one image with Google Cloud Vision and prints the resulting content report.
 */
package io.zalrilia.cv.example;

import io.zalrilia.cv.client.CloudVisionSettings;
import io.zalrilia.cv.client.Providers;
import io.zalrilia.cv.options.ContentType;
import io.zalrilia.cv.rating.CVProvider;
import io.zalrilia.cv.rating.ContentRatingExecutor;
import io.zalrilia.cv.rating.ContentReport;
import io.zalrilia.cv.utils.FileIO;

import java.io.IOException;

public class RatingExample {
    public static void main(String[] args) {
        String imagePath = "/Volumes/itpl/images/ratings/adult.jpeg";
        try {

            String credentialsPath = "/Volumes/itpl/engg/repos/bytes-bank-cv/src/main/resources/YOUR_CREDENTIALS_FILE.json";
            // Skip duration and grabber interval are stored, but the IMAGE content type selects
            // the image client, which is built from the annotator alone and never receives these
            // settings.
            CloudVisionSettings settings = new CloudVisionSettings.Builder()
                    .initialSkipDuration(5)
                    .frameGrabberInterval(40)
                    .credentialStream(FileIO.open(credentialsPath))
                    .provider(CVProvider.GOOGLE_CLOUD_VISION)
                    .contentType(ContentType.IMAGE)
                    .build();
            byte[] data = FileIO.read(imagePath);
            ContentRatingExecutor client = Providers.build(settings);
            // process sends the image bytes and returns a ContentReport, and the printed output
            // comes from its toString.
            ContentReport contentReport = client.process(data);

            System.out.println(contentReport);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // An IllegalAccessException from Providers, meaning absent or unreadable credentials,
            // is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
