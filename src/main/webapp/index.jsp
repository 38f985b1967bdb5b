<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.crossideas.ap.common.external.bean.ExternalAuthRequest" %>
<%-- The operator's page: FormServlet hands it list, waitingList, completedList and error. --%>
<%
    List<ExternalAuthRequest> list = (List<ExternalAuthRequest>) pageContext.findAttribute("list");
    Map<Long, ExternalAuthRequest> waitingList = (Map<Long, ExternalAuthRequest>) pageContext.findAttribute("waitingList");
    Map<ExternalAuthRequest, String> completedList = (Map<ExternalAuthRequest, String>) pageContext.findAttribute("completedList");
%>
<html>
<head><title>External authorization requests</title></head>
<body>
<% if (request.getAttribute("error") != null) { %>
<p>Error: <%= request.getAttribute("error") %></p>
<% } %>

<h2>Pending</h2>
<% ExternalAuthRequest[] pending = list == null ? new ExternalAuthRequest[0] : list.toArray(new ExternalAuthRequest[0]); %>
<% for (int i = 0; i < pending.length; i++) { ExternalAuthRequest r = pending[i]; %>
<form method="post" action="form">
    <%= i %>: request <%= r.getRequest().getRequestId() %>, realm <%= r.getRealm() %>
    <input type="hidden" name="elementToRemove" value="<%= i %>">
    <input type="hidden" name="requestId" value="<%= r.getRequest().getRequestId() %>">
    <select name="action">
        <option value="1">Accept</option>
        <option value="2">Reject</option>
        <option value="3">Waiting synchronous</option>
        <option value="4">Waiting asynchronous</option>
    </select>
    <input type="submit" value="Answer">
</form>
<% } %>

<h2>Waiting</h2>
<% if (waitingList != null) for (ExternalAuthRequest r : waitingList.values()) { %>
<form method="post" action="form">
    request <%= r.getRequest().getRequestId() %>, realm <%= r.getRealm() %>
    <input type="hidden" name="requestId" value="<%= r.getRequest().getRequestId() %>">
    <select name="action">
        <option value="true">Approve</option>
        <option value="false">Deny</option>
    </select>
    server <input type="text" name="protocol" value="http://localhost:"><input type="text" name="port" value="8181">
    <input type="submit" value="Complete">
</form>
<% } %>

<h2>Completed</h2>
<% if (completedList != null) for (Map.Entry<ExternalAuthRequest, String> e : completedList.entrySet()) { %>
<p>request <%= e.getKey().getRequest().getRequestId() %>: <%= e.getValue() %></p>
<% } %>
</body>
</html>
