/* Stand-in for the host platform (stubs/: no registry serves it). The tree of point folders, with points in them. */
package com.serotonin.m2m2.vo.hierarchy;

import com.serotonin.m2m2.vo.DataPointSummary;

public class PointHierarchy {
    private final PointFolder root;

    public PointHierarchy(PointFolder root) {
        this.root = root;
    }

    public PointFolder getRoot() {
        return root;
    }

    public PointHierarchy copyFoldersOnly() {
        return new PointHierarchy(root.copyFoldersOnly());
    }

    /** Adds the point to its folder; a folder id that names no folder means the root. */
    public void addDataPoint(int folderId, DataPointSummary point) {
        PointFolder folder = root.find(folderId);
        (folder == null ? root : folder).getPoints().add(point);
    }

    public void parseEmptyFolders() {
        root.removeEmptyFolders();
    }

    /** The folder path of the point, such as "/Root/Building/Floor", from below the root. */
    public String getPath(int pointId) {
        return root.pathOf(pointId, "");
    }
}
