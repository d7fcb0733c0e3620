/* Stand-in for the host platform (stubs/: no registry serves it). Points from the dataPoints table, and the folders of dataPointHierarchy. */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.DataPointExtendedNameComparator;
import com.serotonin.m2m2.vo.DataPointSummary;
import com.serotonin.m2m2.vo.DataPointVO;
import com.serotonin.m2m2.vo.dataSource.PointLocatorVO;
import com.serotonin.m2m2.vo.hierarchy.PointFolder;
import com.serotonin.m2m2.vo.hierarchy.PointHierarchy;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataPointDao {
    private static final String SELECT = "SELECT p.id, p.xid, p.name, p.deviceName, p.pointFolderId, p.dataTypeId,"
            + " p.settable, p.enabled, d.enabled, p.unit, p.readPermission, p.setPermission"
            + " FROM dataPoints p JOIN dataSources d ON d.id = p.dataSourceId";

    private List<DataPointVO> query(String where, Object... args) {
        return Common.databaseProxy.query(SELECT + where,
                rs -> new DataPointVO(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getInt(5),
                        new PointLocatorVO(rs.getInt(6), rs.getBoolean(7)), rs.getBoolean(8), rs.getBoolean(9),
                        rs.getString(10), rs.getString(11), rs.getString(12)), args);
    }

    /**
     * The flag is ignored in this stub, so points never carry relational data; the host's DAO
     * loads that data only when the flag is true.
     */
    public List<DataPointVO> getDataPoints(Comparator<? super DataPointVO> comparator, boolean includeRelationalData) {
        List<DataPointVO> points = query("");
        points.sort(comparator);
        return points;
    }

    public DataPointVO getDataPoint(int id) {
        List<DataPointVO> points = query(" WHERE p.id = ?", id);
        return points.isEmpty() ? null : points.get(0);
    }

    /**
     * The flag is ignored here as well, and the call gives the same result as getDataPoint(id).
     */
    public DataPointVO getDataPoint(int id, boolean includeRelationalData) {
        return getDataPoint(id);
    }

    /** Every folder, with every point in its folder; a folder id that names no folder means the root. */
    public PointHierarchy getPointHierarchy(boolean lazy) {
        Map<Integer, PointFolder> folders = new HashMap<>();
        PointFolder root = new PointFolder(0, "Root");
        folders.put(0, root);
        List<int[]> parents = Common.databaseProxy.query("SELECT id, parentId, name FROM dataPointHierarchy ORDER BY id",
                rs -> {
                    folders.put(rs.getInt(1), new PointFolder(rs.getInt(1), rs.getString(3)));
                    return new int[] { rs.getInt(1), rs.getInt(2) };
                });
        for (int[] link : parents)
            folders.getOrDefault(link[1], root).addSubfolder(folders.get(link[0]));
        PointHierarchy hierarchy = new PointHierarchy(root);
        for (DataPointVO point : getDataPoints(DataPointExtendedNameComparator.instance, false))
            hierarchy.addDataPoint(point.getPointFolderId(), new DataPointSummary(point));
        return hierarchy;
    }
}
