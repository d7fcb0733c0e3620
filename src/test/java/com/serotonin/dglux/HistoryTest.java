package com.serotonin.dglux;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GetValueHistory, raw and rolled up. Temp has 10, 20, 30, 40 on 2026-01-01 at 00:10, 00:50, 01:20, 02:05 and
 * 50 on 2026-01-02 at 01:00; Switch has false, true, true, false at the same times of the first day. */
public class HistoryTest {
    private static final String TEMP = "/Root/Building/Floor/Temp", SWITCH = "/Root/Building/Floor/Switch";
    private static final String HOURS = "2026-01-01T00:00:00.000Z..2026-01-01T03:00:00.000Z";

    /** The rows as "day hh:mm:ss.SSS=value", joined with ";". */
    private static String history(String path, String timeRange, String interval, String rollup) throws Exception {
        String xml = TestHost.as("admin").request("/dglux/data", TestHost.method("GetValueHistory", path,
                "<timeRange>" + timeRange + "</timeRange><interval>" + interval + "</interval><rollup>" + rollup
                        + "</rollup>"));
        // Strips everything around the rows, then turns each row into "dd hh:mm:ss.SSS=value;"; a
        // row with no value cell gives an empty value.
        return xml.replaceAll(".*</columns>(<t>)?|(</t>)?</MethodResponse>.*", "")
                .replaceAll("<r><c>2026-01-(\\d\\d)T([\\d:.]+)Z</c>(?:<c>(.*?)</c>)?</r>", "$1 $2=$3;");
    }

    @Test
    public void rawValues() throws Exception {
        String all = "01 00:10:00.000=10;01 00:50:00.000=20;01 01:20:00.000=30;01 02:05:00.000=40;02 01:00:00.000=50;";
        assertEquals(all, history(TEMP, "all", "", ""));
        // An empty range counts as all, and without a rollup the raw values come back whatever the
        // interval.
        assertEquals(all, history(TEMP, "", "hour", ""));
        assertEquals("01 00:50:00.000=20;01 01:20:00.000=30;",
                history(TEMP, "2026-01-01T00:50:00.000Z..2026-01-01T02:05:00.000Z", "default", "avg"));
        assertEquals("", history("/Root/Building/Nothing", "all", "hour", "avg"));
    }

    @Test
    public void numericRollups() throws Exception {
        // Each rolled-up period is stamped at its last millisecond, e.g. 00:59:59.999 for
        // 00:00-01:00; the average of 10 and 20 is 15.
        assertEquals("01 00:59:59.999=15;01 01:59:59.999=30;01 02:59:59.999=40;", history(TEMP, HOURS, "hour", "avg"));
        assertEquals("01 00:59:59.999=15;01 01:59:59.999=30;01 02:59:59.999=40;", history(TEMP, HOURS, "hour", "mean"));
        // min, max, first and last keep the time of the chosen sample, not the period end.
        assertEquals("01 00:10:00.000=10;01 01:20:00.000=30;01 02:05:00.000=40;", history(TEMP, HOURS, "hour", "min"));
        assertEquals("01 00:50:00.000=20;01 01:20:00.000=30;01 02:05:00.000=40;", history(TEMP, HOURS, "hour", "max"));
        // The sum of 10 and 20 is 30.
        assertEquals("01 00:59:59.999=30;01 01:59:59.999=30;01 02:59:59.999=40;", history(TEMP, HOURS, "hour", "sum"));
        assertEquals("01 00:10:00.000=10;01 01:20:00.000=30;01 02:05:00.000=40;", history(TEMP, HOURS, "hour", "first"));
        assertEquals("01 00:50:00.000=20;01 01:20:00.000=30;01 02:05:00.000=40;", history(TEMP, HOURS, "hour", "last"));
        // count gives the samples per period: two before 01:00, then one in each later hour.
        assertEquals("01 00:59:59.999=2;01 01:59:59.999=1;01 02:59:59.999=1;", history(TEMP, HOURS, "hour", "count"));
    }

    @Test
    public void periodsAndTheirBounds() throws Exception {
        // "all" runs from the truncated first time to the last time, which is left out; the empty last period is not written.
        assertEquals("01 23:59:59.999=25;", history(TEMP, "all", "day", "avg"));
        // 900 is a period in seconds; periods align to the quarter hour, so 00:07 falls in
        // 00:00-00:15, which holds 00:10, and 00:45-01:00 holds 00:50.
        assertEquals("01 00:14:59.999=1;01 00:29:59.999=0;01 00:44:59.999=0;01 00:59:59.999=1;",
                history(TEMP, "2026-01-01T00:07:00.000Z..2026-01-01T01:00:00.000Z", "900", "count"));
        // Empty periods before the last keep a row: no value before any value, then the value in effect.
        assertEquals("01 00:08:59.999=;01 00:09:59.999=;01 00:10:59.999=10;01 00:11:59.999=10;01 00:12:59.999=10;",
                history(TEMP, "2026-01-01T00:08:30.000Z..2026-01-01T00:13:30.000Z", "minute", "avg"));
    }

    @Test
    public void nonNumericRollups() throws Exception {
        assertEquals("01 00:10:00.000=false;01 01:20:00.000=true;", history(SWITCH, "all", "hour", "first"));
        // avg on a non-numeric point gives the same result as first.
        assertEquals("01 00:10:00.000=false;01 01:20:00.000=true;", history(SWITCH, "all", "hour", "avg"));
        assertEquals("01 00:50:00.000=true;01 01:20:00.000=true;", history(SWITCH, "all", "hour", "last"));
        // Changes count against the value in effect: none before 00:10, false from the first time on with "all".
        assertEquals("01 00:59:59.999=2;01 01:59:59.999=0;01 02:59:59.999=1;", history(SWITCH, HOURS, "hour", "count"));
        assertEquals("01 00:59:59.999=1;01 01:59:59.999=0;", history(SWITCH, "all", "hour", "count"));
    }
}
