/*
 * Base class for flow controllers. The flow manager, the request parameters and the JSF context
 * are injected through setters, and subclasses supply the home view. begin shows the home view,
 * and view() records the view that resume reopens after a subflow ends, falling back to the home
 * view. end hands this controller to the flow manager, which unwinds the flow tree up to it and
 * returns the parent's redirect outcome.
 */
package bran.spring.jacn.faces;

import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractFlowController
    implements FlowController, RequestParametersAware, FacesContextAware {

  private static final long serialVersionUID = 1978333182379921068L;
  private final static Log log = LogFactory.getLog(AbstractFlowController.class);



  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.FlowController#end()
   */
  public String end() {
    // Yields a "redirect:" outcome for the parent's resumed view, or for the application home view
    // when the manager finds nothing to unwind for this controller.
    return flowManager.returnToParent(this);

  }

  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.RequestParametersAware#setRequestParameters(java.util.Map)
   */
  public void setRequestParameters(Map requestParamsMap) {
    params=requestParamsMap;

  }

  /**
   * Transient, like facesContext, so after deserialization both are null until their setters run
   * again.
   */
  protected transient Map params;

  protected FlowManager flowManager;

  protected String homeView="";

  protected String currentView;

  protected transient FacesContext facesContext;

  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.FlowController#setFlowManager(bran.spring.jacn.faces.FlowManager)
   */
  public void setFlowManager(FlowManager flowManager) {
    this.flowManager=flowManager;

  }

  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.FlowController#begin(java.lang.Object)
   */
  public String begin(Object arg) {
    return getHomeView();
  }

  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.FlowController#resume(bran.spring.jacn.faces.FlowController)
   */
  public String resume(FlowController childFlow) {
    return getCurrentView();
  }

  private String getCurrentView() {
    // currentView stays null until view() or setCurrentView runs, so a controller resumed before
    // recording a view goes to its home view.
    return currentView==null?getHomeView():currentView;
  }


  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.FlowController#setHomeView(java.lang.String)
   */
  public void setHomeView(String vid) {
    this.homeView=vid;

  }

  /* (non-Javadoc)
   * @see bran.spring.jacn.faces.FacesContextAware#setFacesContext(javax.faces.context.FacesContext)
   */
  public void setFacesContext(FacesContext facesContext) {
    this.facesContext=facesContext;

  }

  /**
   * Records viewid as the view resume returns to after a subflow ends, and returns it unchanged
   * for use as a navigation outcome.
   */
  protected String view(String viewid) {
    currentView=viewid;
    return viewid;
  }

  public Map getParams() {
    return params;
  }

  public void setParams(Map params) {
    this.params=params;
  }

  public FacesContext getFacesContext() {
    return facesContext;
  }
  /**
   * @return Returns the flowManager.
   */
  public FlowManager getFlowManager() {
    return flowManager;
  }
  /**
   * @param currentView The currentView to set.
   */
  public void setCurrentView(String currentView) {
    this.currentView=currentView;
  }

  public abstract String getHomeView();

  public void addMessage(String s) {
    // A null client id makes this a global message rather than one tied to a component.
    facesContext.addMessage(null,new FacesMessage(s));

  }

  public String getRequestParam(String string) {
    // The stored value is cast to String, so a non-String entry throws ClassCastException.
    return (String) getParams().get(string);
  }

  public void makeVisible(String name, Object bean) {
   // Stores the bean in whichever flow is on top of the manager's tree; the manager throws if no
   // flow is active.
   flowManager.setBean(name,bean);

  }

  protected String redirect(String vid) {
    // The "redirect:" prefix marks the outcome as a redirect, the same form FlowManager builds.
    return FlowManager.REDIRECT+vid;
  }
}
