/* Stand-in for the host platform (stubs/: no registry serves it). Holds the hierarchy's listeners; the stand-in never changes the hierarchy while it runs. */
package com.serotonin.m2m2.vo.hierarchy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PointHierarchyEventDispatcher {
    private static final List<PointHierarchyListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(PointHierarchyListener listener) {
        listeners.add(listener);
    }
}
