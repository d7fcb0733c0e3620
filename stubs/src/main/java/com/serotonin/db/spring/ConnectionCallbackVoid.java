/* Stand-in for the host platform (stubs/: no registry serves it). Work done in one database connection. */
package com.serotonin.db.spring;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionCallbackVoid {
    void doInConnection(Connection conn) throws SQLException;
}
