/*
 * One safe-search verdict: a label, the provider's numeric score and the Confidence derived from
 * it. Build instances through of, since the constructor is private. Ratings with equal label,
 * score and confidence are equal, so they can be counted under one map key.
 */
package io.zalrilia.cv.rating;

import java.util.Objects;

public class ContentRating {

    private final String label;
    private final int score;
    private final Confidence confidence;

    private ContentRating(String label, int score, Confidence confidence) {
        this.label = label;
        this.score = score;
        this.confidence = confidence;
    }

    public static ContentRating of(String label, int score, Confidence confidence) {
        return new ContentRating(label, score, confidence);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContentRating)) return false;
        ContentRating that = (ContentRating) o;
        return score == that.score && Objects.equals(label, that.label) && confidence == that.confidence;
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, score, confidence);
    }

    @Override
    public String toString() {
        return "ContentRating{" +
                "label='" + label + '\'' +
                ", score=" + score +
                ", confidence=" + confidence +
                '}';
    }
}
