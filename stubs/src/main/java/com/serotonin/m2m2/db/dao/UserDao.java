/* Stand-in for the host platform (stubs/: no registry serves it). Users from the users table. */
package com.serotonin.m2m2.db.dao;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.vo.User;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

public class UserDao {
    public User getUser(String username) {
        List<User> users = Common.databaseProxy.query(
                "SELECT username, password, admin, disabled, permissions, homeUrl FROM users WHERE username = ?",
                rs -> new User(rs.getString(1), rs.getString(2), rs.getBoolean(3), rs.getBoolean(4),
                        rs.getString(5), rs.getString(6)), username);
        return users.isEmpty() ? null : users.get(0);
    }

    /** The stored form of a password: SHA-256 in lower-case hex, as H2's RAWTOHEX(HASH('SHA-256', p)). */
    public static String hash(String password) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
