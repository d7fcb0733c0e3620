/* Stand-in for the host platform (stubs/: no registry serves it). Orders points by device name, then name. */
package com.serotonin.m2m2.vo;

import java.util.Comparator;

public class DataPointExtendedNameComparator implements Comparator<DataPointVO> {
    public static final DataPointExtendedNameComparator instance = new DataPointExtendedNameComparator();

    @Override
    public int compare(DataPointVO a, DataPointVO b) {
        return a.getExtendedName().compareToIgnoreCase(b.getExtendedName());
    }
}
