<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
<h1>Target</h1>
<p><a href="index.jsf">Back</a></p>
</f:view></body></html>
