/* Stand-in for the host platform (stubs/: no registry serves it). The SQL data source module's stand-in: a data source of type SQL and its database connection. */
package com.serotonin.m2m2.sql;

import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

public class SqlDataSourceVO extends DataSourceVO<SqlDataSourceVO> {
    private final String driverClassname;
    private final String connectionUrl;
    private final String username;
    private final String password;

    public SqlDataSourceVO(String name, boolean enabled, String driverClassname, String connectionUrl,
            String username, String password) {
        super(name, enabled);
        this.driverClassname = driverClassname;
        this.connectionUrl = connectionUrl;
        this.username = username;
        this.password = password;
    }

    public String getDriverClassname() {
        return driverClassname;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
