<%@ page contentType="text/html;charset=UTF-8" import="com.serotonin.m2m2.i18n.ProcessResult" %><!DOCTYPE html>
<html>
<head><title>Log in</title></head>
<body>
<%  ProcessResult result = (ProcessResult) request.getAttribute("result");
    if (result != null)
        for (String message : result.getMessages()) { %>
<p class="error"><%= message %></p>
<%      } %>
<form method="post" action="/dglux/login.htm">
  <label>User name <input type="text" name="username"/></label>
  <label>Password <input type="password" name="password"/></label>
  <button type="submit">Log in</button>
</form>
</body>
</html>
