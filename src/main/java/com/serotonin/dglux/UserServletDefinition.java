/*
 * Serves the `/dglux/user` POST endpoint, which manages per-user XML files kept in
 * `Lifecycle.userDBPath`. `process` parses the request body and reads every `Method` child of the
 * root. It dispatches each one by name to `listUsers`, `getUser`, `putUser` or `removeUser`, and
 * collects the results in one `DGLuxResponse` document. The caller's `DGUser` is loaded once from
 * the session user and passed to every handler for its permission check. Every file name taken
 * from the request is checked by `isUserFile` before it is read, written or deleted.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.db.dao.UserDao;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.util.XmlUtilsTS;

import java.io.File;
import java.io.IOException;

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

public class UserServletDefinition extends ServletDefinition {
    @Override
    public HttpServlet getServlet() {
        return new UserServlet();
    }

    @Override
    public String getUriPattern() {
        return "/dglux/user";
    }

    /**
     * A new instance is created on each `getServlet` call; it is an inner class, so each instance
     * is tied to its enclosing definition.
     */
    public class UserServlet extends BaseServlet {
        private static final long serialVersionUID = 1L;
        private final Log LOG = LogFactory.getLog(UserServlet.class);

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
        IOException {
            try {
                process(request, response);
            } catch (SAXException e) {
                // `doPost` may only throw `ServletException` or `IOException`, so a malformed
                // request body surfaces as a wrapped `RuntimeException`.
                throw new RuntimeException(e);
            }
        }

        private void process(HttpServletRequest request, HttpServletResponse response) throws IOException,
        SAXException {
            Document requestDoc = XmlUtilsTS.parse(request.getReader());
            dumpDoc(requestDoc, "Request");

            // Get the current user.
            DGUser dgUser = null;
            // The caller's `DGUser` is loaded from the file named after their login. With no
            // logged-in user, `dgUser` stays null and every method below is skipped.
            User maUser = Common.getUser(request);
            if (maUser != null) {
                dgUser = new DGUser();
                dgUser.loadFromFile(maUser.getUsername());
            }

            // Create the response document
            Document responseDoc = XmlUtilsTS.newDocument();
            Element responseRoot = XmlUtilsTS.appendElement(responseDoc, "DGLuxResponse");

            for (Element methodRequest : XmlUtilsTS.getChildElements(requestDoc.getDocumentElement(), "Method")) {
                // The `MethodResponse` is appended before any check, so each `Method` gets one
                // echoing its name. Unknown names and anonymous callers get it empty.
                Element methodResponse = XmlUtilsTS.appendElement(responseRoot, "MethodResponse");

                String name = methodRequest.getAttribute("name");
                methodResponse.setAttribute("name", name);
                if (dgUser == null)
                    continue;
                if ("ListUsers".equals(name))
                    listUsers(methodResponse, dgUser);
                else if ("GetUser".equals(name))
                    getUser(methodRequest, methodResponse, dgUser, maUser.getUsername());
                else if ("PutUser".equals(name))
                    putUser(methodRequest, methodResponse, dgUser, maUser.getUsername());
                else if ("RemoveUser".equals(name))
                    removeUser(methodRequest, methodResponse, dgUser);
            }

            dumpDoc(responseDoc, "Response");
            // The response is written only after all methods have run, so one method's failure
            // does not cut off the others' output.
            XmlUtilsTS.writeXml(responseDoc, response.getWriter());
        }

        /**
         * Lists user names for super users only. A directory that cannot be read makes `listFiles`
         * return null, which yields an empty list. Files without an `.xml` suffix are ignored.
         */
        private void listUsers(Element response, DGUser user) {
            // Only super users can list all users.
            if (user.isSuperUser()) {
                File dir = new File(Lifecycle.userDBPath);
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String name = file.getName();
                        if (name.endsWith(".xml"))
                            XmlUtilsTS.appendTextElement(response, "user", name.substring(0, name.length() - 4));
                    }
                }
            }
        }

        private void getUser(Element request, Element response, DGUser user, String maUsername) {
            try {
                // Only super users or the user itself can get a user.
                String requestedUsername = XmlUtilsTS.getChildElementText(request, "user");
                // Needs the caller to be a super user or the requested user, and the name must
                // also resolve to a file directly inside the user directory.
                if ((user.isSuperUser() || StringUtils.equals(maUsername, requestedUsername))
                        && isUserFile(requestedUsername)) {
                    // Load the requested user.
                    DGUser requestedUser = new DGUser();
                    requestedUser.loadFromFile(requestedUsername);

                    // If no file was loaded, try and create it now if the user exists.
                    if (!requestedUser.exists()) {
                        UserDao userDao = new UserDao();
                        User maUser = userDao.getUser(requestedUsername);
                        if (maUser != null)
                            requestedUser.create(requestedUsername);
                    }

                    // Send the user element to the response.
                    requestedUser.appendToNode(response);
                }
            } catch (Exception e) {
                // Errors are reported inside this method's `MethodResponse` instead of failing the
                // whole request.
                LOG.error("", e);
                XmlUtilsTS.appendTextElement(response, "Error", e.getMessage());
            }
        }

        private void putUser(Element request, Element response, DGUser user, String maUsername) {
            try {
                // Get the put user element.
                Element source = XmlUtilsTS.getChildElement(request, "user");
                if (source == null)
                    // Don't need to return anything here.
                    return;

                // Get the username...
                DGUser putUser = new DGUser();
                // The target name comes from the submitted XML itself. The permission check below
                // therefore applies to the login name being written, not to any separate request
                // field.
                putUser.loadFromXML(source);
                String putUsername = putUser.getLoginName();
                if (StringUtils.isBlank(putUsername))
                    // Don't need to return anything here.
                    return;

                if ((user.isSuperUser() || StringUtils.equals(maUsername, putUsername)) && isUserFile(putUsername))
                    // Save the user.
                    putUser.saveToFile();
            } catch (Exception e) {
                LOG.error("", e);
                // Unlike `getUser`, this error text is prefixed with the exception class.
                XmlUtilsTS.appendTextElement(response, "Error", e.getClass() + ": " + e.getMessage());
            }
        }

        private void removeUser(Element request, Element response, DGUser user) {
            // Only super users can remove users.
            if (user.isSuperUser()) {
                // Get the user to remove.
                String requestedUsername = XmlUtilsTS.getChildElementText(request, "user");
                if (!isUserFile(requestedUsername))
                    return;
                File file = new File(Lifecycle.userDBPath + requestedUsername + ".xml");
                // A failed delete is reported only if the file still exists afterwards. A missing
                // file therefore counts as removed without error.
                if (!file.delete() && file.exists())
                    XmlUtilsTS.appendTextElement(response, "Error", "Could not remove " + requestedUsername);
            }
        }

        /**
         * Resolves both the user directory and `userDBPath + username + ".xml"` to canonical
         * paths, which removes `..` and links. It accepts the name only when the file's parent is
         * exactly that directory; for example, `../x` resolves outside it and yields false. An
         * `IOException` during resolution also yields false.
         */
        private boolean isUserFile(String username) {
            try {
                File base = new File(Lifecycle.userDBPath).getCanonicalFile();
                File file = new File(Lifecycle.userDBPath + username + ".xml").getCanonicalFile();
                return base.equals(file.getParentFile());
            } catch (IOException e) {
                return false;
            }
        }
    }
}
