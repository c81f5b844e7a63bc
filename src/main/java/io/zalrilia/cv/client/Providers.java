/*
 * Turns a settings object into a rating client for Google Cloud Vision. It reads Google
 * credentials from the settings' stream, builds an ImageAnnotatorClient with them and wraps that
 * client in a video or an image rating client, depending on the content type. Missing or
 * unreadable credentials surface as IllegalAccessException.
 */
package io.zalrilia.cv.client;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.vision.v1.ImageAnnotatorClient;
import com.google.cloud.vision.v1.ImageAnnotatorSettings;

import io.zalrilia.cv.rating.CVProvider;
import io.zalrilia.cv.rating.ContentRatingExecutor;
import io.zalrilia.cv.rating.providers.google.GoogleCloudVisionClient;
import io.zalrilia.cv.rating.providers.google.ImageRatingClient;

import java.io.IOException;
import java.io.InputStream;

public class Providers {
    public static ContentRatingExecutor build(CloudVisionSettings settings) throws IllegalAccessException {
        CVProvider cvProvider = settings.getProvider();
        // Every provider value ends in the Google branch, because default shares its case.
        switch (cvProvider) {

            //No other providers supported, only Google

            case GOOGLE_CLOUD_VISION:
            default:
                InputStream credentialStream = settings.getCredentialStream();
                //authenticate with credential stream
                //fail if the credential stream is missing

                if (credentialStream == null) {
                    // This check runs before any client is created, so a missing stream fails
                    // before any Vision setup.
                    throw new IllegalAccessException("Credential stream is required to perform authorization");
                } else {
                    try {
                        GoogleCredentials credentials = GoogleCredentials.fromStream(credentialStream);

                        ImageAnnotatorSettings imageAnnotatorSettings
                                = ImageAnnotatorSettings.newBuilder()
                                .setCredentialsProvider(() -> credentials)
                                .build();
                        ImageAnnotatorClient imageAnnotatorClient = ImageAnnotatorClient.create(imageAnnotatorSettings);
                        switch (settings.getContentType()) {
                            case VIDEO:
                                // Only the video client receives the settings as well as the
                                // annotator; the image client gets the annotator alone.
                                return new GoogleCloudVisionClient(settings, imageAnnotatorClient);
                            case IMAGE:
                            default:
                                return new ImageRatingClient(imageAnnotatorClient);
                        }

                    } catch (IOException e) {
                        // Credential read failures from either fromStream or
                        // ImageAnnotatorClient.create arrive here and are reported as
                        // IllegalAccessException with a fixed message.
                        throw new IllegalAccessException("Unable to read from Credential Stream");
                    }

                }
        }
    }
}
