package example;

import bran.spring.jacn.faces.AbstractFlowController;

/** A flow of two views, /wizard.jsp and /step.jsp, that can start the nested flow. */
public class Wizard extends AbstractFlowController {
	public String getHomeView() {
		return "/wizard.jsp";
	}

	public String begin(Object arg) {
		// Makes the start argument, "home" from Actions.startWizard, visible as wizardArg.
		makeVisible("wizardArg", arg);
		return super.begin(arg);
	}

	public String next() {
		// Resolved by name through JSF rather than held in a field.
		WizardData data = (WizardData) facesContext.getApplication().getVariableResolver()
				.resolveVariable(facesContext, "wizardData");
		data.setStep(data.getStep() + 1);
		// The client id of the note input has the form id as its prefix.
		data.setNote(getRequestParam("form:note"));
		return view("/step.jsp");
	}

	public String startNested() {
		return flowManager.startFlow("nested", null);
	}
}
