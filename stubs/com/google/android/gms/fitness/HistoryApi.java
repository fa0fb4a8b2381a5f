// Stand-in for Google Fit's history server, which cannot be had here: it holds the samples that
// the device's sensors record and answers read requests by aggregating them.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;

public class HistoryApi {

    /** A stretch of one activity, times in epoch milliseconds. */
    private record Sample(long start, long end, String activity, int steps) {
    }

    private final List<Sample> samples = new ArrayList<>();

    /** The device's sensors' part: records a stretch of one activity. */
    public synchronized void insertSample(long startMillis, long endMillis, String activity, int steps) {
        samples.add(new Sample(startMillis, endMillis, activity, steps));
    }

    public synchronized void deleteSamples() {
        samples.clear();
    }

    public synchronized PendingResult<DataReadResult> readData(GoogleApiClient client, DataReadRequest request) {
        List<Bucket> buckets = new ArrayList<>();
        DataReadResult result = new DataReadResult(buckets);
        if (!client.isConnected()) {
            return (time, unit) -> result;
        }
        long start = request.getStartMillis();
        long end = request.getEndMillis();
        long duration = request.getBucketDurationMillis();
        List<Sample> inRange = new ArrayList<>();
        for (Sample sample : samples) {
            if (sample.start >= start && sample.end <= end) {
                inRange.add(sample);
            }
        }
        if (request.getBucketType() == Bucket.TYPE_TIME) {
            for (long from = start; from < end; from += duration) {
                buckets.add(bucket("unknown", from, Math.min(from + duration, end), inRange, request));
            }
        } else {
            for (Sample sample : inRange) {
                if (sample.end - sample.start >= duration) {
                    buckets.add(bucket(sample.activity, sample.start, sample.end, List.of(sample), request));
                }
            }
        }
        return (time, unit) -> result;
    }

    /**
     * A bucket from {@code from} to {@code to} with a data set for each aggregated type, holding one
     * point with the steps of the samples that start in it, if any.
     */
    private static Bucket bucket(String activity, long from, long to, List<Sample> samples, DataReadRequest request) {
        int steps = 0;
        boolean any = false;
        for (Sample sample : samples) {
            if (sample.start >= from && sample.start < to) {
                steps += sample.steps;
                any = true;
            }
        }
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getAggregatedDataTypes()) {
            dataSets.add(new DataSet(any ? List.of(new DataPoint(type, from, to, steps)) : List.of()));
        }
        return new Bucket(activity, dataSets);
    }
}
