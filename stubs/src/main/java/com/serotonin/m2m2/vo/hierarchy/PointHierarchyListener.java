/* Stand-in for the host platform (stubs/: no registry serves it). Told when the point hierarchy changes. */
package com.serotonin.m2m2.vo.hierarchy;

public interface PointHierarchyListener {
    void pointHierarchyCleared();

    void pointHierarchySaved(PointFolder root);
}
