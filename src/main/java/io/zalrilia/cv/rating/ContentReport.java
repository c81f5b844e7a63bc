/*
 * Collects the analyses for one media input, a list of their ratings, and a frame count. put
 * appends to both lists in step. The setters replace either list on its own, so code that uses
 * them must keep the two lists consistent itself.
 */
package io.zalrilia.cv.rating;

import java.util.ArrayList;
import java.util.List;

public class ContentReport {

    private List<ContentAnalysis> content;
    private int totalFramesAnalyzed;
    private List<ContentRating> ratings;

    /**
     * framesCount is stored as given; the video client passes the number of sampled frames it
     * sent, not the number of frames it decoded.
     */
    public ContentReport(int framesCount) {
        this.content = new ArrayList<>();
        this.ratings = new ArrayList<>();
        this.totalFramesAnalyzed = framesCount;
    }

    /**
     * Returns the live content list rather than a copy, so edits made through it do not reach the
     * ratings list.
     */
    public List<ContentAnalysis> put(ContentAnalysis item) {
        content.add(item);
        ratings.add(item.getRating());
        return content;
    }

    public List<ContentAnalysis> getContent() {
        return content;
    }

    public void setContent(List<ContentAnalysis> content) {
        this.content = content;
    }


    public int getTotalFramesAnalyzed() {
        return totalFramesAnalyzed;
    }

    public void setTotalFramesAnalyzed(int totalFramesAnalyzed) {
        this.totalFramesAnalyzed = totalFramesAnalyzed;
    }

    public List<ContentRating> getRatings() {
        return ratings;
    }

    public void setRatings(List<ContentRating> ratings) {
        this.ratings = ratings;
    }

    @Override
    public String toString() {
        return "ContentReport{" +
                "content=" + content +
                ", \ntotalFramesAnalyzed=" + totalFramesAnalyzed +
                ", \nratings=" + ratings +
                '}';
    }
}
