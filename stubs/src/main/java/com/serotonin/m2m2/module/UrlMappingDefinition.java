/* Stand-in for the host platform (stubs/: no registry serves it). A URL handler that the host serves at its path, with an optional menu entry. */
package com.serotonin.m2m2.module;

import com.serotonin.m2m2.web.mvc.UrlHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UrlMappingDefinition extends ModuleElementDefinition {
    /** Who sees the menu entry. USER: a logged-in user. */
    public enum Permission {
        USER
    }

    public abstract String getUrlPath();

    public abstract UrlHandler getHandler();

    public abstract String getJspPath();

    public abstract String getMenuKey();

    public abstract String getMenuImage();

    public abstract Permission getPermission();

    public String getTarget() {
        return null;
    }

    public boolean isVisible(HttpServletRequest request, HttpServletResponse response) {
        return true;
    }
}
