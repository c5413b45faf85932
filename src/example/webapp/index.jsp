<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
<p>From the config class: <h:outputText id="greeter" value="#{greeter.message}"/></p>
<p>From beans.xml: <h:outputText id="xmlGreeter" value="#{xmlGreeter.message}"/></p>
<p>This session counted <h:outputText id="count" value="#{counter.count}"/>,
all sessions <h:outputText id="total" value="#{total.count}"/></p>
<p>Request bean <h:outputText id="request" value="#{requestInfo.id}"/>
for <h:outputText id="agent" value="#{requestInfo.userAgent}"/></p>
<h:form id="form">
	<h:commandButton id="increment" value="Count" action="#{counter.increment}"/>
	<h:commandButton id="redirect" value="Redirect" action="#{actions.redirect}"/>
	<h:commandButton id="view" value="View" action="#{actions.view}"/>
	<h:commandButton id="plain" value="Plain" action="#{actions.plain}"/>
</h:form>
<p><a href="home.jsf">Flows</a></p>
</f:view></body></html>
