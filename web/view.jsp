<%@ page contentType="text/html;charset=UTF-8" %><!DOCTYPE html>
<html>
<head><title>Viewer</title></head>
<body>
<% if (Boolean.TRUE.equals(request.getAttribute("allowAccess"))) { %>
<object id="viewer" data="${pagePath}/viewer.swf">
  <param name="flashVars" value="<%= ((String) request.getAttribute("flashVars")).replace("&", "&amp;").replace("\"", "&quot;") %>"/>
</object>
<% } else { %>
<p>No access to this view.</p>
<% } %>
</body>
</html>
