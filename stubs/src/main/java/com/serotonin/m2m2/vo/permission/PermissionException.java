/* Stand-in for the host platform (stubs/: no registry serves it). A user lacks a permission. */
package com.serotonin.m2m2.vo.permission;

import com.serotonin.m2m2.vo.User;

public class PermissionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PermissionException(String message, User user) {
        super(message + " (" + user.getUsername() + ")");
    }
}
