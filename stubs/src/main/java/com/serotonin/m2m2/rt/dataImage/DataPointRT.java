/* Stand-in for the host platform (stubs/: no registry serves it). A running point: its VO, current value and attributes. */
package com.serotonin.m2m2.rt.dataImage;

import com.serotonin.m2m2.vo.DataPointVO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataPointRT {
    private final DataPointVO vo;
    private volatile PointValueTime pointValue;
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public DataPointRT(DataPointVO vo, PointValueTime pointValue) {
        this.vo = vo;
        this.pointValue = pointValue;
    }

    public DataPointVO getVO() {
        return vo;
    }

    public PointValueTime getPointValue() {
        return pointValue;
    }

    public void setPointValue(PointValueTime pointValue) {
        this.pointValue = pointValue;
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }
}
