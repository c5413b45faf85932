<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
<h1>Wizard step</h1>
<p>Step <h:outputText id="step" value="#{wizardData.step}"/>, note <h:outputText id="note" value="#{wizardData.note}"/></p>
<h:form id="form">
	<h:commandButton id="nested" value="Nested flow" action="#{wizard.startNested}"/>
	<h:commandButton id="finish" value="Finish" action="#{wizard.end}"/>
</h:form>
</f:view></body></html>
