// Stand-in for Google Fit's data point: a span of time with a value for each field of its type.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public class DataPoint {

    private final DataType dataType;
    private final long startMillis;
    private final long endMillis;
    private final int[] values;

    public DataPoint(DataType dataType, long startMillis, long endMillis, int... values) {
        this.dataType = dataType;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.values = values;
    }

    public DataType getDataType() {
        return dataType;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        return new Value(values[dataType.getFields().indexOf(field)]);
    }
}
