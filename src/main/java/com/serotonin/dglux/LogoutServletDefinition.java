/*
 * Serves /dglux/logout: on GET it invalidates the session of a logged-in user, then redirects to a
 * login page chosen by the loginPage property.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.Common;
import com.serotonin.m2m2.module.ServletDefinition;
import com.serotonin.m2m2.vo.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutServletDefinition extends ServletDefinition {
    @Override
    public HttpServlet getServlet() {
        return new Servlet();
    }

    @Override
    public String getUriPattern() {
        return "/dglux/logout";
    }

    public class Servlet extends BaseServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            // Do normal m2m2 logout
            User user = Common.getUser(request);

            // Without a logged-in user the session is left alone, but the redirect still happens.
            if (user != null)
                request.getSession().invalidate();
			
			// Only "mango", in any case, selects the core /login.htm; any other value, including
			// the default "dglux", goes to /dglux/login.htm. Both targets are absolute paths on
			// the server.
			String loginMapping = Lifecycle.props.getString("loginPage", "dglux");
			if(loginMapping.equalsIgnoreCase("mango"))
				response.sendRedirect("/login.htm");
			else
				response.sendRedirect("/dglux/login.htm");
		}
    }
}
