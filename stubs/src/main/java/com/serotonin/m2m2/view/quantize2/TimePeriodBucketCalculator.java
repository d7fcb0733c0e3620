/* Stand-in for the host platform (stubs/: no registry serves it). Splits a time range into periods of a period type and count. */
package com.serotonin.m2m2.view.quantize2;

import com.serotonin.m2m2.Common.TimePeriods;

import org.joda.time.DateTime;

public class TimePeriodBucketCalculator {
    private final DateTime startTime;
    private final DateTime endTime;
    private final int periodType;
    private final int periods;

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
        switch (periodType) {
        case TimePeriods.SECONDS:
            return periodStart.plusSeconds(periods);
        case TimePeriods.MINUTES:
            return periodStart.plusMinutes(periods);
        case TimePeriods.HOURS:
            return periodStart.plusHours(periods);
        case TimePeriods.DAYS:
            return periodStart.plusDays(periods);
        case TimePeriods.WEEKS:
            return periodStart.plusWeeks(periods);
        case TimePeriods.MONTHS:
            return periodStart.plusMonths(periods);
        case TimePeriods.YEARS:
            return periodStart.plusYears(periods);
        default:
            throw new IllegalArgumentException("Unknown period type: " + periodType);
        }
    }
}
