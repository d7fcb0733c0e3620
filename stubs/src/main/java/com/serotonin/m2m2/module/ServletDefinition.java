/* Stand-in for the host platform (stubs/: no registry serves it). A servlet that the host serves at its URI pattern. */
package com.serotonin.m2m2.module;

import javax.servlet.http.HttpServlet;

public abstract class ServletDefinition extends ModuleElementDefinition {
    public abstract HttpServlet getServlet();

    public abstract String getUriPattern();
}
