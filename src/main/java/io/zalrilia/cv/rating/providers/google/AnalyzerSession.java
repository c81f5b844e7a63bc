/*
 * Shared tally for one video analysis, written to concurrently by every BatchExecutorTask in the
 * run. It counts how often each ContentRating was observed and how many error responses came back.
 * Concurrent maps and atomic counters let batches record in any order without locks. Obtain an
 * instance through create; the caller reads the merged counts from getObservations once all
 * batches have finished.
 */
package io.zalrilia.cv.rating.providers.google;

import io.zalrilia.cv.rating.ContentRating;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyzerSession {
    private Map<ContentRating, AtomicInteger> observations;
    private AtomicInteger batchCount;
    private Map<AtomicInteger, AtomicInteger> batchWiseResponseTimeMillis;
    private AtomicInteger errorCount;
    private int averageResponseTimeMills;

    private AnalyzerSession() {
        this.batchCount = new AtomicInteger(1);
        this.observations = new ConcurrentHashMap<>();
        this.errorCount = new AtomicInteger();
        this.batchWiseResponseTimeMillis = new ConcurrentHashMap<>();
    }

    public Map<ContentRating, AtomicInteger> getObservations() {
        return observations;
    }

    public AtomicInteger getBatchCount() {
        return batchCount;
    }

    public AtomicInteger getErrorCount() {
        return errorCount;
    }

    public static AnalyzerSession create() {
        return new AnalyzerSession();
    }

    /**
     * Ratings that compare equal share one counter; the return value is that rating's count so
     * far.
     */
    public int recordObservation(ContentRating rating) {
        // Atomic insert-or-increment, batches record concurrently
        return observations.computeIfAbsent(rating, key -> new AtomicInteger()).incrementAndGet();
    }

    /**
     * Returns the running total of error responses, including this one.
     */
    public int recordError() {
        return errorCount.incrementAndGet();
    }

    public int completeBatch(int batchNumber, int responseTime) {
        batchWiseResponseTimeMillis.put(new AtomicInteger(batchNumber), new AtomicInteger(responseTime));
        return batchNumber;
    }

    public Map<ContentRating, AtomicInteger> close() {

        return null;
    }
}
