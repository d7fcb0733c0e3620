/* Stand-in for the host platform (stubs/: no registry serves it). The host's H2 database: schema, first user, the user's script, and parameterized queries. */
package com.serotonin.m2m2.db;

import com.serotonin.db.spring.ConnectionCallbackVoid;
import com.serotonin.m2m2.db.dao.PointValueDao;
import com.serotonin.m2m2.db.dao.UserDao;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.h2.tools.RunScript;

public class DatabaseProxy {
    public interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final String url;

    public DatabaseProxy(String url) {
        this.url = url;
    }

    /** Creates the schema and the first user, then runs the optional script once. */
    public void initialize(String script) throws SQLException, IOException {
        try (Connection conn = DriverManager.getConnection(url, "sa", "");
                Reader schema = new InputStreamReader(getClass().getResourceAsStream("/schema.sql"),
                        StandardCharsets.UTF_8)) {
            RunScript.execute(conn, schema);
            update("INSERT INTO users (username, password, admin) SELECT 'admin', ?, TRUE FROM DUAL"
                    + " WHERE NOT EXISTS (SELECT 1 FROM users WHERE username = 'admin')", UserDao.hash("admin"));
            if (script != null) {
                try (Reader reader = new FileReader(script, StandardCharsets.UTF_8)) {
                    RunScript.execute(conn, reader);
                }
            }
        }
    }

    public void doInConnection(ConnectionCallbackVoid callback) {
        try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
            callback.doInConnection(conn);
        }
        catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) {
        List<T> result = new ArrayList<>();
        doInConnection(conn -> {
            try (PreparedStatement stmt = prepare(conn, sql, args); ResultSet rs = stmt.executeQuery()) {
                while (rs.next())
                    result.add(mapper.map(rs));
            }
        });
        return result;
    }

    public void update(String sql, Object... args) {
        doInConnection(conn -> {
            try (PreparedStatement stmt = prepare(conn, sql, args)) {
                stmt.executeUpdate();
            }
        });
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            stmt.setObject(i + 1, args[i]);
        return stmt;
    }

    public PointValueDao newPointValueDao() {
        return new PointValueDao();
    }
}
