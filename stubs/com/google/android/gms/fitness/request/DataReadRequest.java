// Stand-in for Google Fit's read request: the range, the aggregated types and the bucketing.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DataReadRequest {

    public static class Builder {
        private final DataReadRequest request = new DataReadRequest();

        /**
         * The input type is ignored in this stub, unlike the library, which aggregates that type
         * into the output type.
         */
        public Builder aggregate(DataType inputDataType, DataType outputDataType) {
            request.aggregatedDataTypes.add(outputDataType);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            request.bucketType = Bucket.TYPE_TIME;
            request.bucketDurationMillis = timeUnit.toMillis(duration);
            return this;
        }

        public Builder bucketByActivitySegment(int minDuration, TimeUnit timeUnit) {
            request.bucketType = Bucket.TYPE_ACTIVITY_SEGMENT;
            request.bucketDurationMillis = timeUnit.toMillis(minDuration);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            request.startMillis = timeUnit.toMillis(start);
            request.endMillis = timeUnit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            // Only checks that the end comes after the start. The library also rejects a start
            // time that is not positive.
            if (request.endMillis <= request.startMillis) {
                throw new IllegalStateException("Invalid time range");
            }
            return request;
        }
    }

    private final List<DataType> aggregatedDataTypes = new ArrayList<>();
    private int bucketType;
    private long bucketDurationMillis;
    private long startMillis;
    private long endMillis;

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedDataTypes;
    }

    public int getBucketType() {
        return bucketType;
    }

    /** The bucket's length, or an activity segment's minimum length. */
    public long getBucketDurationMillis() {
        return bucketDurationMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }
}
