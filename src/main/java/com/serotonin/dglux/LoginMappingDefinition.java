/*
 * Maps /dglux/login.htm to web/login.jsp and handles the login form posted to it. A GET, or a POST
 * whose login attempt produced messages, returns null so the JSP renders; failure messages are
 * placed in the model under "result". On a successful POST the user is redirected based on the
 * loginRedirect property. The value "default" sends them to their default page from
 * DefaultPagesDefinition, and any other value is used as the target URI, with "/dglux/view" when
 * the property is unset.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.i18n.ProcessResult;
import com.serotonin.m2m2.module.DefaultPagesDefinition;
import com.serotonin.m2m2.module.UrlMappingDefinition;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.web.mvc.UrlHandler;
import com.serotonin.m2m2.web.mvc.controller.ControllerUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

public class LoginMappingDefinition extends UrlMappingDefinition {
    private static Log LOG = LogFactory.getLog(LoginMappingDefinition.class);
    
    @Override
    public String getUrlPath() {
        return "/dglux/login.htm";
    }

    @Override
    public UrlHandler getHandler() {
        return new UrlHandler() {
            @Override
            public View handleRequest(HttpServletRequest request, HttpServletResponse response,
                    Map<String, Object> model) throws Exception {
                if ("POST".equals(request.getMethod())) {
					ProcessResult result = ControllerUtils.tryLogin(request, request.getParameter("username"),
							request.getParameter("password"));
					
                    // Any message from tryLogin is treated as a failed login, so the page is shown
                    // again with the result rather than redirecting.
                    if (result.getHasMessages()) {
                        model.put("result", result);
                    } else {
						String loginRedirect = Lifecycle.props.getString("loginRedirect", "/dglux/view");
						if(loginRedirect.equalsIgnoreCase("default")) {
							// The logged-in user is read from the result's data map under "user"
							// to find that user's default page.
							User user = (User) (result.getData().get("user"));
							String uri = DefaultPagesDefinition.getDefaultUri(request, response, user);
							// Passing false means the URI is used as given and not prefixed with
							// the servlet context path.
							return new RedirectView(uri, false);
						} else {
							return new RedirectView(loginRedirect, false);
						}
                    }
                }
                return null;
            }
        };
    }

    @Override
    public String getJspPath() {
        return "web/login.jsp";
    }
    
    @Override
    public String getMenuKey() {
        return null;
    }

    @Override
    public String getMenuImage() {
        return null;
    }

    @Override
    public Permission getPermission() {
        return Permission.USER;
    }
}
