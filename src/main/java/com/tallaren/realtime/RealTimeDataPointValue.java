/*
 * Builds a fixed snapshot of one running data point. The constructor reads the point's
 * configuration, its latest value and its unreliable attribute once and turns them into strings,
 * keeping a numeric value as a number; the getters then hand them out unchanged. headers names the
 * getters in column order, so the array and the getters must stay in step.
 */
package com.tallaren.realtime;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.Translations;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.vo.DataPointVO;

import org.joda.time.format.ISODateTimeFormat;

/** One running point as a JoSQL row. */
public class RealTimeDataPointValue {
    /** The column names, in the order the rows are written; each is read through its getter. */
    public static final String[] headers = { "deviceName", "pointName", "pointValue", "unit", "renderedValue",
            "timestamp", "pointType", "status", "path", "xid" };

    /**
     * Indexed directly by the point's data type id, so index 0 is blank and the id must lie from 0
     * to 5.
     */
    private static final String[] typeNames = { "", "Binary", "Multistate", "Numeric", "Alphanumeric", "Image" };

    private final String deviceName;
    private final String pointName;
    private final Object pointValue;
    private final String unit;
    private final String renderedValue;
    private final String timestamp;
    private final String pointType;
    private final String status;
    private final String path;
    private final String xid;

    public RealTimeDataPointValue(DataPointRT rt, String path) {
        DataPointVO vo = rt.getVO();
        PointValueTime pvt = rt.getPointValue();
        Translations translations = Common.getTranslations();
        int dataType = vo.getPointLocator().getDataTypeId();
        deviceName = vo.getDeviceName();
        pointName = vo.getName();
        xid = vo.getXid();
        unit = vo.getTextRenderer().getMetaText();
        pointType = typeNames[dataType];
        this.path = path;
        // With no value yet, the three value columns are empty strings and status carries the
        // translated no-data text.
        if (pvt == null) {
            pointValue = renderedValue = timestamp = "";
            status = translations.translate("common.noData");
        }
        else {
            // Numeric points keep a Double, so a value of 50 shows as 50.0 in a query result;
            // every other type keeps the value's text.
            pointValue = dataType == DataTypes.NUMERIC ? (Object) pvt.getValue().getDoubleValue()
                    : pvt.getValue().getStringValue();
            // The rendered text includes the unit, e.g. 50 C for a value of 50 in C.
            renderedValue = vo.getTextRenderer().getText(pvt, 2);
            // ISO 8601 with milliseconds, printed in Joda's default zone, e.g.
            // 2026-01-02T01:00:00.000Z.
            timestamp = ISODateTimeFormat.dateTime().print(pvt.getTime());
            // Only an attribute equal to Boolean.TRUE marks the value unreliable; a missing
            // attribute or any other value gives ok.
            status = Boolean.TRUE.equals(rt.getAttribute("UNRELIABLE"))
                    ? translations.translate("common.valueUnreliable") : "ok";
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getPointName() {
        return pointName;
    }

    /** A number for a numeric point, else the value's text. */
    public Object getPointValue() {
        return pointValue;
    }

    public String getUnit() {
        return unit;
    }

    public String getRenderedValue() {
        return renderedValue;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getPointType() {
        return pointType;
    }

    public String getStatus() {
        return status;
    }

    public String getPath() {
        return path;
    }

    public String getXid() {
        return xid;
    }
}
