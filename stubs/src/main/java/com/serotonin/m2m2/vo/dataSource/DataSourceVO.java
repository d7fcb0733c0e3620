/* Stand-in for the host platform (stubs/: no registry serves it). A data source from the dataSources table. */
package com.serotonin.m2m2.vo.dataSource;

public class DataSourceVO<T> {
    private final String name;
    private final boolean enabled;

    public DataSourceVO(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
