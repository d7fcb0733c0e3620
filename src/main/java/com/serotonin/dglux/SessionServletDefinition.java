/*
 * Serves /dglux/session, which answers a GET with a "DGLuxSession" XML document. The document
 * always holds the distribution name and a product id. For a logged-in user it also holds their
 * login name and the id of their HTTP session.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.ICoreLicense;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.provider.Providers;
import com.serotonin.util.XmlStreamUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionServletDefinition extends ServletDefinition {
	private static Log LOG = LogFactory.getLog(SessionServletDefinition.class);

	@Override
    public HttpServlet getServlet() {
		return new SessionServlet();
	}

	@Override
    public String getUriPattern() {
		return "/dglux/session";
	}

	public class SessionServlet extends BaseServlet {
		private static final long serialVersionUID = 1L;

		@Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			// Get the logged-in user, if any.
			User user = Common.getUser(request);

			XmlStreamUtils responseDoc = new XmlStreamUtils(response.getWriter());
			responseDoc.startElement("DGLuxSession");
			// The distribution name comes from the dist property, with "MangoAutomation" when
			// unset.
			String dist = Lifecycle.props.getString("dist","MangoAutomation");
			responseDoc.writeTextElement("dist", dist);
			
			// The default argument is evaluated before the call, so the core license GUID is
			// looked up even when productID is set.
			String guid = Lifecycle.props.getString("productID", Providers.get(ICoreLicense.class).getGuid());
			responseDoc.writeTextElement("productId", guid);
			// Anonymous requests get only the dist and productId elements.
			if (user != null) {
				responseDoc.startElement("user");
				responseDoc.writeTextElement("login", user.getUsername());
				responseDoc.endElement("user");
				// getSession() returns the current session and creates one if none exists.
				responseDoc.writeTextElement("session", request.getSession().getId());
			}
			responseDoc.endElement("DGLuxSession");
		}
	}
}
