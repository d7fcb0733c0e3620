/*
 * Serves GET `/dglux/view` and always forwards to `view.jsp` with `pagePath`, `allowAccess` and
 * `flashVars` request attributes. Requests without a `dgml` parameter are allowed with empty
 * `flashVars`. When `dgml` is present, a logged-in user is allowed. An anonymous visitor is
 * allowed only if `ensurePublic` finds the view in `public.nav` and the configured public user
 * exists and is enabled; that user is then stored on the request.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.util.XmlUtilsTS;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class ViewServletDefinition extends ServletDefinition {
    @Override
    public HttpServlet getServlet() {
        return new ViewServlet();
    }

    @Override
    public String getUriPattern() {
        return "/dglux/view";
    }

    public class ViewServlet extends BaseServlet {
        private static final long serialVersionUID = 1L;
        private final Log LOG = LogFactory.getLog(ViewServlet.class);

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
            // Check the params.
            String flashVars = "";
            // Stays false for anonymous requests whose view is not public or whose public user is
            // missing, blank or disabled.
            boolean allowAccess = false;
            String dgml = request.getParameter("dgml");
            if (dgml != null) {
                // Check that the user either has access, or if not, that the dgml is public.
                User user = Common.getUser(request);
                if (user == null) {
                    if (ensurePublic(dgml)) {
                        String publicUsername = Lifecycle.props.getString("publicUser.username");
                        if (!StringUtils.isBlank(publicUsername)) {
                            // A public user is configured. Make sure it exists and is enabled.
                            UserDao userDao = new UserDao();
                            user = userDao.getUser(publicUsername);
                            if (user != null && !user.isDisabled()) {
                                // Valid public user.
                                Common.setUser(request, user);
                                allowAccess = true;
                            }
                        }
                    }
                }
                else
                    allowAccess = true;

                if (allowAccess) {
                    // The `dgml` value goes in unencoded, while the other values are URL-encoded
                    // in UTF-8 and their names are not. For example, `?dgml=a.dgml&x=1 2` gives
                    // `dgml=a.dgml&x=1+2`.
                    flashVars = "dgml=" + dgml;

                    Enumeration<?> names = request.getParameterNames();
                    while (names.hasMoreElements()) {
                        String name = (String) names.nextElement();
                        // The name check ignores case, so `DGML` is also kept out of the extra
                        // parameters. Only the first value of a repeated parameter is taken.
                        if (!"dgml".equalsIgnoreCase(name)) {
                            String value = request.getParameter(name);
                            flashVars += "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
                        }
                    }
                }
            }
            else
                allowAccess = true;

            request.setAttribute("pagePath", getAppUrl(request) + "/modules/dglux/web");
            request.setAttribute("allowAccess", allowAccess);
            request.setAttribute("flashVars", flashVars);
            request.getRequestDispatcher("/modules/dglux/web/view.jsp").forward(request, response);
        }

        /**
         * Returns true only when `dgml/public.nav` under `webPath` exists, parses, and has a
         * `node` element at any depth whose `ord` equals `file:!` plus the view. For example, view
         * `a.dgml` matches `ord="file:!a.dgml"`. A parse error is logged and treated as not
         * public.
         */
        private boolean ensurePublic(String view) throws IOException {
            String publicNav = Lifecycle.webPath + "dgml/public.nav";
            File publicNavFile = new File(publicNav);
            if (!publicNavFile.exists())
                return false;

            String fullPath = "file:!" + view;

            Document doc;
            try {
                doc = XmlUtilsTS.parse(publicNavFile);
            } catch (SAXException e) {
                LOG.error("Error parsing public.nav file", e);
                return false;
            }
            for (Element node : XmlUtilsTS.getDeepElements(doc.getDocumentElement(), "node")) {
                String ord = node.getAttribute("ord");
                if (fullPath.equals(ord))
                    return true;
            }

            return false;
        }
    }
}
