<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
<h1>Home</h1>
<h:messages id="messages"/>
<h:form id="form">
	<h:commandButton id="start" value="Start the wizard" action="#{actions.startWizard}"/>
	<h:commandButton id="unknown" value="Start an unknown flow" action="#{actions.startUnknown}"/>
</h:form>
</f:view></body></html>
