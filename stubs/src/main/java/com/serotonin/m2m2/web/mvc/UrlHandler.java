/* Stand-in for the host platform (stubs/: no registry serves it). Handles a URL mapping's request; a null view means the mapping's JSP. */
package com.serotonin.m2m2.web.mvc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

public interface UrlHandler {
    View handleRequest(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model)
            throws Exception;
}
