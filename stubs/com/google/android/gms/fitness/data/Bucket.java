// Stand-in for Google Fit's bucket of aggregated data.
package com.google.android.gms.fitness.data;

import java.util.List;

/**
 * Unlike Google Fit's Bucket, this stub keeps no start time, end time or bucket type.
 */
public class Bucket {

    public static final int TYPE_TIME = 1;
    public static final int TYPE_ACTIVITY_SEGMENT = 4;

    private final String activity;
    private final List<DataSet> dataSets;

    public Bucket(String activity, List<DataSet> dataSets) {
        this.activity = activity;
        this.dataSets = dataSets;
    }

    public String getActivity() {
        return activity;
    }

    public List<DataSet> getDataSets() {
        return dataSets;
    }
}
