/*
 * Pairs one ContentRating with the number of times it was observed. Build instances through of,
 * since the constructor is private. toString renders the pair as rating(count), so a rating seen 3
 * times prints with "(3)" after it.
 */
package io.zalrilia.cv.rating;

public class ContentAnalysis {

    private ContentRating rating;
    private int occurrences;

    private ContentAnalysis() {

    }

    public static ContentAnalysis of(ContentRating rating, int count) {
        ContentAnalysis obj = new ContentAnalysis();
        obj.setOccurrences(count);
        obj.setRating(rating);
        return obj;
    }

    public ContentRating getRating() {
        return rating;
    }

    public void setRating(ContentRating rating) {
        this.rating = rating;
    }

    public int getOccurrences() {
        return occurrences;
    }

    public void setOccurrences(int occurrences) {
        this.occurrences = occurrences;
    }

    @Override
    public String toString() {
        return String.format("%s(%d)", String.valueOf(rating), occurrences);
    }
}
