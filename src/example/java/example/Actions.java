package example;

import bran.spring.jacn.faces.FlowManager;

/** The actions of the example pages: navigation outcomes and starting flows. */
public class Actions {
	/**
	 * The prefix of an outcome chooses how it navigates: redirect:, view:, or a plain view id.
	 */
	public String redirect() {
		return "redirect:/target.jsp";
	}

	public String view() {
		return "view:/target.jsp";
	}

	public String plain() {
		return "/target.jsp";
	}

	public String startWizard() {
		return FlowManager.getCurrentInstance().startFlow("wizard", "home");
	}

	public String startUnknown() {
		return FlowManager.getCurrentInstance().startFlow("nosuch", null);
	}
}
