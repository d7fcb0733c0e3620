/* Stand-in for the host platform (stubs/: no registry serves it). The running points: every enabled point of an enabled data source, started on first use. */
package com.serotonin.m2m2.rt;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.DataPointDao;
import com.serotonin.m2m2.rt.dataImage.DataPointRT;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuntimeManager {
    private final Map<Integer, DataPointRT> points = new ConcurrentHashMap<>();

    /** The running point, or null for a disabled point, a point of a disabled data source, or no point. */
    public DataPointRT getDataPoint(int id) {
        return points.computeIfAbsent(id, key -> {
            DataPointVO vo = new DataPointDao().getDataPoint(key);
            if (vo == null || !vo.isEnabled() || !vo.isDataSourceEnabled())
                return null;
            return new DataPointRT(vo, Common.databaseProxy.newPointValueDao().getPointValueAt(key, Long.MAX_VALUE));
        });
    }

    /** Stores the value at the current time and makes it the running point's value. */
    public void setDataPointValue(int id, DataValue value, User source) {
        PointValueTime pvt = new PointValueTime(value, System.currentTimeMillis());
        Common.databaseProxy.newPointValueDao().savePointValue(id, pvt);
        DataPointRT rt = getDataPoint(id);
        if (rt != null)
            rt.setPointValue(pvt);
    }
}
