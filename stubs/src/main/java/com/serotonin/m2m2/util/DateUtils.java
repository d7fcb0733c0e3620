/* Stand-in for the host platform (stubs/: no registry serves it). Date arithmetic for time periods. */
package com.serotonin.m2m2.util;

import com.serotonin.m2m2.Common.TimePeriods;

import org.joda.time.DateTime;

public class DateUtils {
    /** The start of the period holding the time: seconds, minutes and hours in steps of periods from midnight. */
    public static DateTime truncateDateTime(DateTime time, int periodType, int periods) {
        switch (periodType) {
        case TimePeriods.SECONDS:
            return truncateMillisOfDay(time, 1000L * periods);
        case TimePeriods.MINUTES:
            return truncateMillisOfDay(time, 60000L * periods);
        case TimePeriods.HOURS:
            return truncateMillisOfDay(time, 3600000L * periods);
        case TimePeriods.DAYS:
            return time.withTimeAtStartOfDay();
        case TimePeriods.WEEKS:
            return time.weekOfWeekyear().roundFloorCopy();
        case TimePeriods.MONTHS:
            return time.monthOfYear().roundFloorCopy();
        case TimePeriods.YEARS:
            return time.year().roundFloorCopy();
        default:
            throw new IllegalArgumentException("Unknown period type: " + periodType);
        }
    }

    private static DateTime truncateMillisOfDay(DateTime time, long length) {
        return time.withMillisOfDay((int) (time.getMillisOfDay() / length * length));
    }
}
