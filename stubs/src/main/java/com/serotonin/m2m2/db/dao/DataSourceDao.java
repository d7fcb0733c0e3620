/* Stand-in for the host platform (stubs/: no registry serves it). Data sources from the dataSources table; type SQL rows are SqlDataSourceVOs. */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.sql.SqlDataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;

import java.util.List;

public class DataSourceDao {
    public List<DataSourceVO<?>> getDataSourcesForType(String type) {
        return Common.databaseProxy.query("SELECT name, enabled, driverClassname, connectionUrl, username, password"
                + " FROM dataSources WHERE type = ? ORDER BY id", rs -> "SQL".equals(type)
                        ? new SqlDataSourceVO(rs.getString(1), rs.getBoolean(2), rs.getString(3), rs.getString(4),
                                rs.getString(5), rs.getString(6))
                        : new DataSourceVO<>(rs.getString(1), rs.getBoolean(2)), type);
    }
}
