package bran.spring.jacn.faces;

import java.util.Map;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Custom implementation of a Faces phase listener.
 * <p>
 * In the AFTER phase the method adjusts the actual
 * flow to the viewRoot's _flowid_. Additionally
 * some debug information is logged.
 *
 */
public class SpringFacesPhaseListener implements PhaseListener {
	private static final Log log = LogFactory.getLog(SpringFacesPhaseListener.class);

	public PhaseId getPhaseId() {
		// Listens to every phase; each callback checks the phase itself.
		return PhaseId.ANY_PHASE;
	}

	/**
	 * log info, and set flowid on viewroot before render.
	 */
	public void beforePhase(PhaseEvent event) {
		String fid;
		FacesContext fc;
		ExternalContext ec;
		UIViewRoot viewRoot;

		if (log.isDebugEnabled()) {
			log.debug("before phase: " + event.getPhaseId());
		}

		fc = event.getFacesContext();
		if (event.getPhaseId() == PhaseId.RESTORE_VIEW) {
			ec = fc.getExternalContext();
			String path = ec.getRequestContextPath() + ec.getRequestServletPath();
			if (log.isDebugEnabled()) {
				log.debug("-------- new request : " + path);
			}
		} else if (event.getPhaseId() == PhaseId.INVOKE_APPLICATION) {
		} else if (event.getPhaseId() == PhaseId.UPDATE_MODEL_VALUES) {
		} else if (event.getPhaseId() == PhaseId.PROCESS_VALIDATIONS) {
		} else if (event.getPhaseId() == PhaseId.APPLY_REQUEST_VALUES) {
		} else if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
			/*
			 * store the flow id on the viewRoot, and this will be available
			 * when corresponding after phaseRestore view is called.
			 */
			viewRoot = fc.getViewRoot();
			// Saving the flow path in the view's attributes lets the next postback restore the
			// same flow context in afterPhase of RESTORE_VIEW.
			fid = FlowManager.getCurrentInstance().getContextFlowPath();
			if (fid != null && fid.trim().length() > 0) {
				log.debug("set flowid on viewroot: " + fid);
				viewRoot.getAttributes().put(FlowManager.FLOW_ID, fid);
			} else {
				// Removes any stale id, so that a view rendered outside a flow does not resurrect
				// an old flow.
				viewRoot.getAttributes().remove(FlowManager.FLOW_ID);
			}
		}
	}

	/**
	 * log some data, and set correct flow on the time represented by
	 * the viewRoot as rendered in the response to the restore view.
	 */
	public void afterPhase(PhaseEvent event) {
		FacesContext fc;
		ExternalContext ec;
		UIViewRoot viewRoot;
		Map attr;
		String fid;

		log.debug("after phase: " + event.getPhaseId());
		fc = event.getFacesContext();
		// fc is dereferenced here, before the null check below, so that check never protects this
		// call.
		ec = fc.getExternalContext();
		if (event.getPhaseId() == PhaseId.RESTORE_VIEW) {
			if (fc == null) {
				log.debug("facesContext not create yet.");
			} else {
				viewRoot = fc.getViewRoot();
				attr = viewRoot.getAttributes();
				fid = (String) attr.get(FlowManager.FLOW_ID);
				if (log.isDebugEnabled()) {
					log.debug("flow id after restore view: " + fid);
				}

				FlowManager fm = FlowManager.getCurrentInstance(fc);
				if (fid == null) {
					/*
					 * the flow id is null, happens if the last request was
					 * a redirect to a new page, or this is the first request
					 * when the application starts.
					 *
					 * try to map the path in the request to a flow,
					 * e.g. a redirect to the one and only login page will
					 * make this work. It is not possible to reliable map
					 * any of the other pages to a flow path, so these pages
					 * just stay in the current flow context.
					 */
					HttpServletRequest req = (HttpServletRequest) ec.getRequest();
					String meth = req.getMethod();
					// Only GET requests, the kind a redirect produces, are mapped from their
					// request path to a flow. Other requests keep a null flow id.
					if ("GET".equals(meth)) {
						String path = ec.getRequestContextPath() + ec.getRequestServletPath();
						if (path != null) {
							fid = fm.getFlowPathForRedirect(path);
						}
					}
				} else {
					fm.synchIdWithFlow(fid);
				}
				// Runs on every restore, so the context flow may be set to null when nothing could
				// be mapped.
				fm.setContextFlowId(fid);
			}
		} else if (event.getPhaseId() == PhaseId.INVOKE_APPLICATION) {
		} else if (event.getPhaseId() == PhaseId.UPDATE_MODEL_VALUES) {
		} else if (event.getPhaseId() == PhaseId.PROCESS_VALIDATIONS) {
		} else if (event.getPhaseId() == PhaseId.APPLY_REQUEST_VALUES) {
		} else if (event.getPhaseId() == PhaseId.RENDER_RESPONSE) {
			if (log.isDebugEnabled()) {
				fid = (String) fc.getViewRoot().getAttributes().get(FlowManager.FLOW_ID);
				log.debug("flow id in view after rendering: " + fid);
			}
		}
	}

}
