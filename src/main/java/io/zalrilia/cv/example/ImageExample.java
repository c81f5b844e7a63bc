/*
 * Example that builds Google Cloud Vision settings from a local credentials file, reads an image
 * and sends its bytes through the rating client; the report returned by process is not used.
 */
package io.zalrilia.cv.example;

import io.zalrilia.cv.client.CloudVisionSettings;
import io.zalrilia.cv.client.Providers;
import io.zalrilia.cv.rating.CVProvider;
import io.zalrilia.cv.rating.ContentRatingExecutor;
import io.zalrilia.cv.utils.FileIO;

import java.io.IOException;

public class ImageExample {
    public static void main(String[] args) {
       String imagePath = "/Volumes/itpl/images/adult_sample.jpeg";
        try {

            String credentialsPath = "/Volumes/itpl/engg/repos/bytes-bank-cv/src/main/resources/YOUR_CREDENTIALS_FILE.json";
            // No content type is set, so the settings default to IMAGE and Providers returns the
            // image rating client.
            CloudVisionSettings settings = new CloudVisionSettings.Builder()
                    .initialSkipDuration(5)
                    .frameGrabberInterval(40)
                    .credentialStream(FileIO.open(credentialsPath))
                    .provider(CVProvider.GOOGLE_CLOUD_VISION)
                    .build();
            byte[] data = FileIO.read(imagePath);
            ContentRatingExecutor client = Providers.build(settings);
            client.process(data);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // Missing or unreadable credentials stop the example with an unchecked exception,
            // while file read errors are only printed.
            throw new RuntimeException(e);
        }
    }
}
