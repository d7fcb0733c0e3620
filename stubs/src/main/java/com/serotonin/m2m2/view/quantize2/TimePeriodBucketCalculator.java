/* Stand-in for the host platform (stubs/: no registry serves it). Splits a time range into periods of a period type and count. */
package com.serotonin.m2m2.view.quantize2;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

public class TimePeriodBucketCalculator {
    private final DateTime startTime;
    private final DateTime endTime;
    private final int periodType;
    private final int periods;

    /** The field of each period type, by its number in TimePeriods. */
    private static final DurationFieldType[] PERIOD_FIELDS = { null, DurationFieldType.seconds(),
            DurationFieldType.minutes(), DurationFieldType.hours(), DurationFieldType.days(), DurationFieldType.weeks(),
            DurationFieldType.months(), DurationFieldType.years() };

    public TimePeriodBucketCalculator(DateTime startTime, DateTime endTime, int periodType, int periods) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.periodType = periodType;
        this.periods = periods;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    /** The end of the period that starts at the time. */
    public DateTime getPeriodEnd(DateTime periodStart) {
        return periodStart.withFieldAdded(PERIOD_FIELDS[periodType], periods);
    }
}
