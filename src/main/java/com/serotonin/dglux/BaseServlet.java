/*
 * Shared helpers for the module's servlets: one writes an XML document to the debug log under a
 * label, and one builds the absolute base address of the web application from the request.
 */
package com.serotonin.dglux;

import com.serotonin.util.XmlUtilsTS;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;

public class BaseServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Log LOG = LogFactory.getLog(BaseServlet.class);

    /** Logs the XML document at debug level. */
    protected void dumpDoc(Document doc, String name) throws IOException {
        // The document is serialized only when debug logging is on, so requests pay nothing for it
        // otherwise.
        if (LOG.isDebugEnabled()) {
            StringWriter out = new StringWriter();
            XmlUtilsTS.writeXml(doc, out);
            LOG.debug(name + ": " + out);
        }
    }

    /** The scheme, host, port and context path of the request. */
    protected String getAppUrl(HttpServletRequest request) {
        return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
                + request.getContextPath();
    }
}
