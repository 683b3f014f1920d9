<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- Two loadISC tags in one request: the second one fails the page. --%>
<jsp:include page="loadISC.jsp"/>
<jsp:include page="loadISC.jsp"/>
