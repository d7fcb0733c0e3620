/*
 * Registers the /dglux.htm menu entry, which opens in a new window for users with USER permission
 * and redirects them to /dglux/view. The entry is hidden when the request came from that view
 * page.
 */
package com.serotonin.dglux;

import com.serotonin.m2m2.module.UrlMappingDefinition;
import com.serotonin.m2m2.web.mvc.UrlHandler;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

public class DGLuxUrlMappingDefinition extends UrlMappingDefinition {

	@Override
	public String getUrlPath() {
		return "/dglux.htm";
	}
	
	@Override
	public UrlHandler getHandler() {
		return new UrlHandler() {
			@Override
			public View handleRequest(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model) throws Exception {
				// Spring's RedirectView can append model attributes to the redirect URL as query
				// parameters, so the model is emptied first. Passing false keeps /dglux/view as
				// given rather than prefixing the context path.
				model.clear();
				return new RedirectView("/dglux/view", false);
			}
		};
	}
	
	@Override
	public String getJspPath() {
		return null;
	}
	
	@Override
	public String getMenuKey() {
		return "dglux.header";
	}

	@Override
	public String getMenuImage() {
		return "web/dglux_app_icon.png";
	}
	
	@Override
	public Permission getPermission() {
		return Permission.USER;
	}
	
	@Override
	public String getTarget() {
		return "_blank";
	}
	
	@Override
	public boolean isVisible(HttpServletRequest request, HttpServletResponse response){
		String referer = request.getHeader("referer");
		// StringUtils.endsWith returns false for a null referer, so a request without that header
		// still shows the entry.
		if(StringUtils.endsWith(referer, "/dglux/view")){
			return false;
		}else{
			return true;
		}
	}

}
