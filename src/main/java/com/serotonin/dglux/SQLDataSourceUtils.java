/*
 * Reads the SQL-type data sources from DataSourceDao. It either writes the enabled ones' names as
 * "db" elements or runs a query against one chosen by name. A query opens a JDBC connection with
 * that data source's driver, URL and credentials and passes it to
 * DbServletDefinition.ConnectionCallback. The callback writes into the same XML stream the caller
 * supplied, and the connection is closed afterward.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.db.dao.DataSourceDao;
import com.serotonin.m2m2.sql.SqlDataSourceVO;
import com.serotonin.m2m2.vo.dataSource.DataSourceVO;
import com.serotonin.util.XmlStreamUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

public class SQLDataSourceUtils {
	public void addSqlDataSources(XmlStreamUtils xml) throws IOException {
		DataSourceDao dataSourceDao = new DataSourceDao();
		// Data sources are fetched by the type key "SQL"; disabled ones are left out of the list.
		List<DataSourceVO<?>> sqlds = dataSourceDao.getDataSourcesForType("SQL");
		for(DataSourceVO<?> ds : sqlds){
			if(ds.isEnabled())
				xml.writeTextElement("db", ds.getName());
		}
	}
	
	public void query(XmlStreamUtils xml, String dataSourceName, String query) throws Exception {
		DataSourceDao dataSourceDao = new DataSourceDao();
		List<DataSourceVO<?>> sqlds = dataSourceDao.getDataSourcesForType("SQL");
		SqlDataSourceVO dataSource = null;
		for(DataSourceVO<?> ds : sqlds){
			// The first data source whose name matches exactly, with case, is used; an unknown
			// name returns without writing anything.
			if(ds.getName().equals(dataSourceName)){
				dataSource = (SqlDataSourceVO) ds;
				break;
			}					
		}
		if(dataSource == null)
			return;
		
		DbServletDefinition.ConnectionCallback cb = new DbServletDefinition.ConnectionCallback(xml, query);
		// Loading the driver class registers it with DriverManager for drivers that do not
		// register themselves. A missing driver throws ClassNotFoundException to the caller.
		Class.forName(dataSource.getDriverClassname());
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(dataSource.getConnectionUrl(),
					dataSource.getUsername(), dataSource.getPassword());
			cb.doInConnection(conn);
		} finally {
			if (conn != null)
				conn.close();
		}
	}
}
