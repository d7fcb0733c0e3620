/* Stand-in for the host platform (stubs/: no registry serves it). The host's default pages. */
package com.serotonin.m2m2.module;

import com.serotonin.m2m2.vo.User;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultPagesDefinition {
    /** The user's home URL, else the menu page. */
    public static String getDefaultUri(HttpServletRequest request, HttpServletResponse response, User user) {
        String home = user == null ? null : user.getHomeUrl();
        return home == null || home.isEmpty() ? "/" : home;
    }
}
