package bran.spring.jacn.faces;

import bran.spring.jacn.JacnWebApplicationContext;

import java.io.IOException;

import javax.faces.FacesException;
import javax.faces.application.NavigationHandler;
import javax.faces.application.ViewHandler;
import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.jsf.FacesContextUtils;

/**
 * Jacn alternative of navigation handler.
 *
 */
public class JacnNavigationHandler extends NavigationHandler {
	private static final Log log = LogFactory.getLog(JacnNavigationHandler.class);

	private JacnWebApplicationContext wctx;

	/**
	 * An outcome with this prefix leads to a client redirect to the rest of the string.
	 */
	private String redirect = "redirect:";

	/**
	 * Constructor.
	 */
	public JacnNavigationHandler() {
		if (log.isTraceEnabled()) {
			log.trace("New NavigationHandler instance created");
		}
	}

	/* (non-Javadoc)
	 * @see javax.faces.application.NavigationHandler#handleNavigation(javax.faces.context.FacesContext, java.lang.String, java.lang.String)
	 */
	public void handleNavigation(FacesContext facesContext, String fromAction, String outcome) {
		String viewid;
		boolean isRedirect;

		/*
		 * set the view id. If not outcome specified the same page is refreshed.
		 */
		if (outcome == null || outcome.equals("")) {
			return;
		}
		viewid = outcome;
		isRedirect = false;
		// A "view:" prefix is only stripped, and the view is rendered directly. An outcome with
		// neither prefix is used as the view id as it stands.
		if (outcome.startsWith("view:")) {
			viewid = outcome.substring("view:".length());

		} else if (outcome.startsWith(redirect)) {
			viewid = outcome.substring(redirect.length());
			isRedirect = true;
		}

		if (wctx == null) {
			// The context is looked up once and kept for later calls. The cast fails if the web
			// application context is not a JacnWebApplicationContext.
			wctx = (JacnWebApplicationContext) FacesContextUtils.getRequiredWebApplicationContext(facesContext);
		}

		ViewHandler viewHandler = facesContext.getApplication().getViewHandler();

		if (isRedirect) {
			// Redirect
			ExternalContext ec = facesContext.getExternalContext();
			String redirectPath = viewHandler.getActionURL(facesContext, viewid);

			/*
			 * since we are doing a redirect, pass the current
			 * flow path so it is unchanged and the following request will
			 * be re-associated with the current flow.
			 */
			FlowManager.getCurrentInstance().linkToFlow(redirectPath);
			try {
				ec.redirect(ec.encodeActionURL(redirectPath));
			} catch (IOException e) {
				throw new FacesException(e.getMessage(), e);
			}
			// Marks the response as done so JSF does not go on to render after the redirect.
			facesContext.responseComplete();

		} else {

			// Create a fresh viewRoot
			UIViewRoot viewRoot = viewHandler.createView(facesContext, viewid);
			// Sets the id again on the freshly created root, so the rendered view carries exactly
			// this id.
			viewRoot.setViewId(viewid);
			facesContext.setViewRoot(viewRoot);
			facesContext.renderResponse();
		}
	}

}
