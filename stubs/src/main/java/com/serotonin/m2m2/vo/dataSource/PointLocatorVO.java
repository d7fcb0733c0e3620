/* Stand-in for the host platform (stubs/: no registry serves it). How a point is read: its data type and whether it can be set. */
package com.serotonin.m2m2.vo.dataSource;

public class PointLocatorVO {
    private final int dataTypeId;
    private final boolean settable;

    public PointLocatorVO(int dataTypeId, boolean settable) {
        this.dataTypeId = dataTypeId;
        this.settable = settable;
    }

    public int getDataTypeId() {
        return dataTypeId;
    }

    public boolean isSettable() {
        return settable;
    }
}
