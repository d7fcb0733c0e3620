/* Stand-in for the host platform (stubs/: no registry serves it). The value changes in one period, counted against the value in effect before each value. */
package com.serotonin.m2m2.view.stats;

import com.serotonin.m2m2.rt.dataImage.types.DataValue;

public class ValueChangeCounter {
    private final long periodEndTime;
    private DataValue latestValue;
    private int changes;
    private DataValue firstValue, lastValue;
    private Long firstTime, lastTime;

    public ValueChangeCounter(long periodEndTime, DataValue valueInEffect) {
        this.periodEndTime = periodEndTime;
        this.latestValue = valueInEffect;
    }

    public void addValue(DataValue value, long time) {
        if (firstValue == null) {
            firstValue = value;
            firstTime = time;
        }
        if (!value.equals(latestValue))
            changes++;
        latestValue = lastValue = value;
        lastTime = time;
    }

    /** The number of value changes. */
    public int getCount() {
        return changes;
    }

    public DataValue getFirstValue() {
        return firstValue;
    }

    public Long getFirstTime() {
        return firstTime;
    }

    public DataValue getLastValue() {
        return lastValue;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public long getPeriodEndTime() {
        return periodEndTime;
    }
}
