/* Stand-in for the host platform (stubs/: no registry serves it). A value at a time. */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

public class PointValueTime {
    private final DataValue value;
    private final long time;

    public PointValueTime(DataValue value, long time) {
        this.value = value;
        this.time = time;
    }

    public static DataValue getValue(PointValueTime pvt) {
        return pvt == null ? null : pvt.value;
    }

    public DataValue getValue() {
        return value;
    }

    public long getTime() {
        return time;
    }
}
