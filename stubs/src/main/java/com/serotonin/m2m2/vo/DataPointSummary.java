/* Stand-in for the host platform (stubs/: no registry serves it). A point's id and name, as held in the hierarchy. */
package com.serotonin.m2m2.vo;

public class DataPointSummary {
    private final int id;
    private final String name;

    public DataPointSummary(DataPointVO vo) {
        this.id = vo.getId();
        this.name = vo.getName();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
