/* Stand-in for the host platform (stubs/: no registry serves it). Point values from the pointValues table. */
package com.serotonin.m2m2.db.dao;

import com.serotonin.db.MappedRowCallback;
import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.pair.LongPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PointValueDao {
    private static final String SELECT = "SELECT d.dataTypeId, v.dataValue, v.textValue, v.ts FROM pointValues v"
            + " JOIN dataPoints d ON d.id = v.dataPointId WHERE v.dataPointId = ?";

    private List<PointValueTime> query(String where, Object... args) {
        return Common.databaseProxy.query(SELECT + where,
                rs -> new PointValueTime(new DataValue(rs.getInt(1), rs.getDouble(2), rs.getString(3)), rs.getLong(4)),
                args);
    }

    /** The values in [from, to) in time order; -1 leaves that side open. */
    public void getPointValuesBetween(int pointId, long from, long to, MappedRowCallback<PointValueTime> callback) {
        String where = "";
        List<Object> args = new ArrayList<>(List.of(pointId));
        if (from != -1) {
            where += " AND v.ts >= ?";
            args.add(from);
        }
        if (to != -1) {
            where += " AND v.ts < ?";
            args.add(to);
        }
        List<PointValueTime> values = query(where + " ORDER BY v.ts, v.id", args.toArray());
        for (int i = 0; i < values.size(); i++)
            callback.row(values.get(i), i);
    }

    /** The value in effect at the time: the latest at or before it, or null. */
    public PointValueTime getPointValueAt(int pointId, long time) {
        List<PointValueTime> values = query(" AND v.ts <= ? ORDER BY v.ts DESC, v.id DESC LIMIT 1", pointId, time);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The first and last times of the points' values, or null where they have none. */
    public LongPair getStartAndEndTime(List<Integer> pointIds) {
        String in = String.join(",", Collections.nCopies(pointIds.size(), "?"));
        List<LongPair> times = Common.databaseProxy.query(
                "SELECT MIN(ts), MAX(ts) FROM pointValues WHERE dataPointId IN (" + in + ") HAVING COUNT(*) > 0",
                rs -> new LongPair(rs.getLong(1), rs.getLong(2)), pointIds.toArray());
        return times.isEmpty() ? null : times.get(0);
    }

    public void savePointValue(int pointId, PointValueTime pvt) {
        DataValue value = pvt.getValue();
        boolean text = value.getDataType() == DataTypes.ALPHANUMERIC;
        Common.databaseProxy.update("INSERT INTO pointValues (dataPointId, dataValue, textValue, ts) VALUES (?, ?, ?, ?)",
                pointId, text ? null : value.getDoubleValue(), text ? value.getStringValue() : null, pvt.getTime());
    }
}
