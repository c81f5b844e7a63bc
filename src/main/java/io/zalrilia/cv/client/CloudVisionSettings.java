/*
 * Read-only settings for the content-rating clients, filled through a fluent Builder and read by
 * the provider factory. The private constructor copies the builder's values and fills in defaults:
 * a null provider becomes Google Cloud Vision and a null content type becomes IMAGE, so those two
 * getters never return null. Skip duration, grabber interval and the credential stream are copied
 * as given, with no range or null checks.
 */
package io.zalrilia.cv.client;

import com.google.auth.oauth2.GoogleCredentials;

import io.zalrilia.cv.options.ContentType;
import io.zalrilia.cv.rating.CVProvider;

import java.io.InputStream;

public class CloudVisionSettings {

    private int initialSkipDuration;
    private int frameGrabberInterval;
    private ContentType contentType;

    private CVProvider provider;

    public InputStream getCredentialStream() {
        return credentialStream;
    }

    /**
     * The stream is stored here, not read; Providers reads the credentials from it when it builds
     * a client.
     */
    private InputStream credentialStream;

    public CVProvider getProvider() {
        return provider;
    }


    public int getInitialSkipDuration() {
        return initialSkipDuration;
    }

    public int getFrameGrabberInterval() {
        return frameGrabberInterval;
    }

    public ContentType getContentType() {
        return contentType;
    }

    private CloudVisionSettings(Builder builder) {
        this.initialSkipDuration = builder.initialSkipDuration;
        this.frameGrabberInterval = builder.frameGrabberInterval;
        this.provider = builder.provider;
        this.credentialStream = builder.credentialStream;
        // Defaulting here lets Providers switch on the provider without a null check, since a
        // switch on a null enum would throw NullPointerException.
        if (provider == null) provider = CVProvider.GOOGLE_CLOUD_VISION;
        if (builder.contentType == null) this.contentType = ContentType.IMAGE;
        else this.contentType = builder.contentType;
    }

    public static class Builder {
        private int initialSkipDuration;
        private int frameGrabberInterval;

        private GoogleCredentials googleCredentials;

        private CVProvider provider;

        private InputStream credentialStream;

        private ContentType contentType;

        public Builder initialSkipDuration(int initialSkipDuration) {
            this.initialSkipDuration = initialSkipDuration;
            return this;
        }

        public Builder frameGrabberInterval(int frameGrabberInterval) {
            this.frameGrabberInterval = frameGrabberInterval;
            return this;
        }

        public Builder googleCredentials(GoogleCredentials googleCredentials) {
            this.googleCredentials = googleCredentials;
            return this;
        }

        public Builder provider(CVProvider provider) {
            this.provider = provider;
            return this;
        }

        public Builder credentialStream(InputStream credentialStream) {
            this.credentialStream = credentialStream;
            return this;
        }

        public Builder contentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Each call creates a new settings object from the builder's current values, so later
         * setter calls do not change settings already built.
         */
        public CloudVisionSettings build() {
            return new CloudVisionSettings(this);
        }
    }


}
