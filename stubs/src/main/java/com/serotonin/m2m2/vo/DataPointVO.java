/* Stand-in for the host platform (stubs/: no registry serves it). A data point as stored in the dataPoints table. */
package com.serotonin.m2m2.vo;

import com.serotonin.m2m2.view.text.TextRenderer;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;

/**
 * Holds a data point's stored fields without setters; getTextRenderer builds a new renderer from
 * the unit on every call, unlike the platform's DataPointVO, which stores a renderer that can be
 * set.
 */
public class DataPointVO {
    private final int id;
    private final String xid;
    private final String name;
    private final String deviceName;
    private final int pointFolderId;
    private final PointLocatorVO pointLocator;
    private final boolean enabled;
    private final boolean dataSourceEnabled;
    private final String unit;
    private final String readPermission;
    private final String setPermission;

    public DataPointVO(int id, String xid, String name, String deviceName, int pointFolderId,
            PointLocatorVO pointLocator, boolean enabled, boolean dataSourceEnabled, String unit,
            String readPermission, String setPermission) {
        this.id = id;
        this.xid = xid;
        this.name = name;
        this.deviceName = deviceName;
        this.pointFolderId = pointFolderId;
        this.pointLocator = pointLocator;
        this.enabled = enabled;
        this.dataSourceEnabled = dataSourceEnabled;
        this.unit = unit;
        this.readPermission = readPermission;
        this.setPermission = setPermission;
    }

    public int getId() {
        return id;
    }

    public String getXid() {
        return xid;
    }

    public String getName() {
        return name;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getExtendedName() {
        return deviceName + " - " + name;
    }

    public int getPointFolderId() {
        return pointFolderId;
    }

    public PointLocatorVO getPointLocator() {
        return pointLocator;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDataSourceEnabled() {
        return dataSourceEnabled;
    }

    public TextRenderer getTextRenderer() {
        return new TextRenderer(unit);
    }

    /** Comma-separated permission groups that may read the point. */
    public String getReadPermission() {
        return readPermission;
    }

    /** Comma-separated permission groups that may set (and so read) the point. */
    public String getSetPermission() {
        return setPermission;
    }
}
