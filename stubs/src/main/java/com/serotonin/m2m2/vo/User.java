/* Stand-in for the host platform (stubs/: no registry serves it). A host user. */
package com.serotonin.m2m2.vo;

public class User {
    private final String username;
    private final String password;
    private final boolean admin;
    private final boolean disabled;
    private final String permissions;
    private final String homeUrl;

    public User(String username, String password, boolean admin, boolean disabled, String permissions,
            String homeUrl) {
        this.username = username;
        this.password = password;
        this.admin = admin;
        this.disabled = disabled;
        this.permissions = permissions;
        this.homeUrl = homeUrl;
    }

    public String getUsername() {
        return username;
    }

    /** The password's hash. */
    public String getPassword() {
        return password;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isDisabled() {
        return disabled;
    }

    /** Comma-separated permission groups. */
    public String getPermissions() {
        return permissions;
    }

    public String getHomeUrl() {
        return homeUrl;
    }
}
