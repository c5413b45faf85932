<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
<h1>Nested flow</h1>
<p>Inside the wizard started from <h:outputText id="arg" value="#{wizardArg}"/></p>
<h:form id="form">
	<h:commandButton id="done" value="Done" action="#{nested.end}"/>
</h:form>
</f:view></body></html>
