// Stand-in for Google Fit's data types.
package com.google.android.gms.fitness.data;

import java.util.List;

public final class DataType {

    /**
     * These carry fields only, while the library's data types also carry a name.
     */
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType(Field.FIELD_STEPS);

    private final List<Field> fields;

    private DataType(Field... fields) {
        this.fields = List.of(fields);
    }

    public List<Field> getFields() {
        return fields;
    }
}
