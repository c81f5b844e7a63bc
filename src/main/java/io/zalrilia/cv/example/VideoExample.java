/*
 * Sends one video to a content-rating client and prints the report it returns. The settings come
 * from a credentials file and frame-sampling options. The client is built from those settings, so
 * they must exist before Providers.build is called.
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

public class VideoExample {

    public static void main(String[] args) {

        String videoPath = "/Volumes/shared/images/sample-video-adult.mp4";
        try {
            String credentialsPath = "/Volumes/shared/engg/repos/bytes-bank-cv/src/main/resources/service-account-key.json";

            CloudVisionSettings settings = new CloudVisionSettings.Builder()
                    .initialSkipDuration(5)
                    .frameGrabberInterval(40)
                    .credentialStream(FileIO.open(credentialsPath))
                    .provider(CVProvider.GOOGLE_CLOUD_VISION)
                    .contentType(ContentType.VIDEO)
                    .build();

            // The whole video is read into one byte array, so memory use grows with file size.
            byte[] data = FileIO.read(videoPath);

            ContentRatingExecutor client = Providers.build(settings);
            ContentReport report = client.process(data);

            System.out.println(report);

        } catch (IOException e) {
            // An I/O failure only prints a stack trace, and main then returns normally.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            // Wrapping this unchecked exception ends the program with a stack trace.
            throw new RuntimeException(e);
        }
    }
}
