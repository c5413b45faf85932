<%@ taglib uri="http://java.sun.com/jsf/core" prefix="f" %>
<%@ taglib uri="http://java.sun.com/jsf/html" prefix="h" %>
<html><body><f:view>
<h1>Wizard</h1>
<p>Started from <h:outputText id="arg" value="#{wizardArg}"/>, step <h:outputText id="step" value="#{wizardData.step}"/></p>
<h:form id="form">
	<h:inputText id="note"/>
	<h:commandButton id="next" value="Next" action="#{wizard.next}"/>
	<h:commandButton id="finish" value="Finish" action="#{wizard.end}"/>
</h:form>
</f:view></body></html>
