// Stand-in for Google Fit's answer to a read request.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;

public class DataReadResult {

    private final List<Bucket> buckets;

    public DataReadResult(List<Bucket> buckets) {
        this.buckets = buckets;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** The data sets outside buckets: none, as every read here is bucketed. */
    public List<DataSet> getDataSets() {
        return List.of();
    }
}
