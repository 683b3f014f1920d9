<%@ taglib uri="belvenix" prefix="isc" %>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The request parameters skin, skinDir, suffix, modules and useSimpleNames are passed to the tag. --%>
<!DOCTYPE html>
<html>
<head>
<title>loadISC</title>
<isc:loadISC skin='<%= request.getParameter("skin") %>'
             skinDir='<%= request.getParameter("skinDir") %>'
             suffix='<%= request.getParameter("suffix") %>'
             modules='<%= request.getParameter("modules") %>'
             useSimpleNames='<%= String.valueOf(!"false".equals(request.getParameter("useSimpleNames"))) %>'/>
</head>
<body></body>
</html>
