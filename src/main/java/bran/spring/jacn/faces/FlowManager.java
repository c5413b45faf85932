/*
 * Session-scoped coordinator of nested page flows. startFlow resolves a controller bean, wraps it
 * in a Flow with a fresh id and pushes it onto the flow tree; returnToParent unwinds the tree and
 * asks the parent controller which view to resume. Outcomes carry the "redirect:" prefix, except
 * the "view:" outcome used when a flow name cannot be resolved. Beans are published into and read
 * from the top flow. linkToFlow records which flow path a redirect came from, and
 * getFlowPathForRedirect or synchIdWithFlow later send the browser to the nearest surviving
 * ancestor's home view, or to the application home view, when that flow is gone.
 */
package bran.spring.jacn.faces;

import bran.spring.jacn.JacnClassVisitor;
import bran.spring.jacn.JacnWebApplicationContext;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.FacesException;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.jsf.FacesContextUtils;

public class FlowManager implements Serializable {
  public static final String REDIRECT = "redirect:";
  public static final int REQUEST_TTL = 10000;
  private static final Log log = LogFactory.getLog(FlowManager.class);

  private static final long serialVersionUID = 1L;

  /**
   * Next instance number per flow name, read and advanced only inside synchronized getNewFlowId.
   */
  Map flowInstanceNumMap = new HashMap();
  FlowTree flowStack = new FlowTree();

  private String homeViewId;

  private String viewHint;

  /**
   * The methods that scan this list are also synchronized on the manager, so a scan and its
   * removals happen together.
   */
  private List redirectList =
      Collections.synchronizedList(new ArrayList());

  private String startingFlowName= "";


  public final static String FLOW_MANAGER = "_flow_manager_";

  public final static String FLOW_ID = "_flowid_";

  /**
   * Returns the manager stored in the session, creating it on first use. A FlowManager bean from
   * the application context is preferred, the first one found when several exist, and a plain new
   * instance is made when none is deployed. Storing it in the session map makes later calls in the
   * same session return that same object.
   */
  public static FlowManager getCurrentInstance(FacesContext context) {
    Map sessionMap = context.getExternalContext().getSessionMap();
    JacnWebApplicationContext jacnCtx = (JacnWebApplicationContext)
        FacesContextUtils.getRequiredWebApplicationContext(context);
    FlowManager fm = (FlowManager) sessionMap.get(FlowManager.FLOW_MANAGER);
    if (fm == null) {
      log.debug("FlowManager not in session map. get a new copy");
      Map fms = jacnCtx.getBeansOfType(FlowManager.class);
      if (fms.size() == 0) {
        fm = new FlowManager();
      }
      else if (fms.size() > 1) {
        log.warn("found multiple deployments of FlowManager. Use the first one.");
        fm = (FlowManager) fms.get(fms.keySet().iterator().next());
      }
      else {
        fm = (FlowManager) fms.get(fms.keySet().iterator().next());
      }
      sessionMap.put(FlowManager.FLOW_MANAGER, fm);
    }

    return fm;
  }
/**
 * in contrast to getCurrentInstance, this method will NOT create the instance
 * when it is not found
 * only use this method when you're sure that the instance has been created (by  getCurrentInstance)
 * in the same request cycle.
 */
public static FlowManager getCurrentInstanceWithoutCreation(FacesContext context) {
  Map sessionMap = context.getExternalContext().getSessionMap();
  JacnWebApplicationContext jacnCtx = (JacnWebApplicationContext)
      FacesContextUtils.getRequiredWebApplicationContext(context);
  // Only reads the session map, returning null if getCurrentInstance has not yet stored a manager.
  return (FlowManager) sessionMap.get(FlowManager.FLOW_MANAGER);
}
public void setContextFlowId(String fid) {
    Map requestMap = FacesContext.getCurrentInstance().getExternalContext().
        getRequestMap();
    // A null or empty id clears the request attribute, so getContextFlowPath then returns null.
    if (fid==null || fid.equals("")) {
      requestMap.remove(FlowManager.FLOW_ID);
    }
    else {
      requestMap.put(FlowManager.FLOW_ID,fid);
    }
  }

  public String getContextFlowPath() {
    return (String) FacesContext.getCurrentInstance().getExternalContext().
        getRequestMap().get(FlowManager.FLOW_ID);
  }

  /**
   * Synchronized so two callers never get the same number. Example: the first call for "order"
   * stores 1 and returns "order-0"; the next stores 2 and returns "order-1".
   */
  public synchronized String getNewFlowId(String flowName) {
    Long c = (Long) flowInstanceNumMap.get(flowName);
    if (c == null) {
      c = new Long(0);
      flowInstanceNumMap.put(flowName, c);
    }
    Long next = new Long(c.longValue() + 1);
    flowInstanceNumMap.put(flowName, next);
    return flowName + "-" + c;
  }

  public String returnToParent() {
    // Pops the top flow and resumes its parent with the popped controller as the child.
    Flow currentFlow = flowStack.popFlow();
    FlowController cfc = currentFlow.getFlowController();
    return resumeCurrent(cfc);
  }

  public String returnToParent(FlowController flowCon) {
    Flow currentFlow = flowStack.popFlowUpto(flowCon);
    // A null result means there was nothing to unwind for this controller, so the user goes to the
    // application home view.
    if (currentFlow==null) {
      return redirectView(getHomeViewId());
    }
    return resumeCurrent(flowCon);
  }

  private String resumeCurrent(FlowController kidFlow) {
    // The new top of the tree is the parent, and with no parent left the home view is used. Both
    // branches go through redirectView, so the result always starts with REDIRECT, which
    // returnWithMessage relies on when it strips the prefix.
    Flow parentFlow = flowStack.peekFlow();
    if (parentFlow != null) {
      FlowController parentFlowController = parentFlow.getFlowController();
      // return to the parallel view of the subflow
      return redirectView(parentFlowController.resume(kidFlow));
    }
    else {
      return redirectView(getHomeViewId());
    }
  }

  private String redirectView(String viewid) {

    return REDIRECT+viewid;
  }

  public String startFlow(String subFlowName, Object arg) {
    FacesContext fc = FacesContext.getCurrentInstance();
  // Remembered so that setBean can ignore the proxy-target bean of the flow being started.
  synchronized (this) {
    startingFlowName= subFlowName;
  }
    // Resolved through the JSF variable resolver under the flow name, so the name must be one the
    // resolver can find.
    FlowController subFlow = (FlowController)
        fc.getApplication().
        getVariableResolver().resolveVariable(fc, subFlowName);

    if (log.isDebugEnabled()) log.debug("start flow: " + subFlowName + "(" + arg + ")");

    if (subFlow == null) {
      // An unknown name pushes no flow; the user stays on the current parent view with an error
      // message.
      return returnWithMessage(fc,
                               "no flow is defined in the name of: " +
                               subFlowName);
    }

    Flow f = new Flow(subFlow);

    String flowid = getNewFlowId(subFlowName);
    f.setFlowid(flowid);
    // Registering the controller name lets Flow.getBean return the controller when asked for the
    // flow's own name.
    f.setControllerName(subFlowName);

    flowStack.pushFlow(f);

    // The child's begin result becomes the redirect target, so begin must return a view id.
    return REDIRECT+subFlow.begin(arg);
  }

  public String startFlow(Class flowControllerClass, Object arg) {
    if (!FlowController.class.isAssignableFrom(flowControllerClass)) {
      throw new RuntimeException("cannot start flow with a none-FlowController: "+flowControllerClass.getName());
    }
    FacesContext fc = FacesContext.getCurrentInstance();
    JacnWebApplicationContext jacnCtx = (JacnWebApplicationContext)
        FacesContextUtils.
        getRequiredWebApplicationContext(fc);
    String[] beanNames = jacnCtx.getBeanNamesForType(flowControllerClass);
    String subFlowBeanName="";
    if (beanNames.length == 0) {
      String msg="the flow bean is not deployed in Jacn config file:"+flowControllerClass;
      log.error(msg);
      throw new RuntimeException(msg);
    }
    if (beanNames.length>1) {
      log.warn("found multiple deployments of "+flowControllerClass.getName()+". Use the first one: "+beanNames[0]);
    }
    subFlowBeanName = beanNames[0];
    // A bean name ending in the proxy-target suffix is cut back to the name before it, so
    // "orderFlow" plus the suffix starts the flow as "orderFlow".
    if (subFlowBeanName.endsWith(JacnClassVisitor.PROXY_TARGET_APPENDIX)) {
     int index =  subFlowBeanName.length()-JacnClassVisitor.PROXY_TARGET_APPENDIX.length();
     subFlowBeanName = subFlowBeanName.substring(0,index);
    }
    return startFlow(subFlowBeanName, arg);
  }

private String returnWithMessage(FacesContext fc, String msg) {
  FacesMessage facesMessage = new FacesMessage(msg);
  fc.addMessage(null,facesMessage);
  // Passing a null child means the parent's resume receives null. The view is rendered, not
  // redirected to, so that the message is shown.
  return "view:" + resumeCurrent(null).substring(REDIRECT.length());
}

 public Object getBean(String name) {
   Object bean = null;
   Flow flow = flowStack.peekFlow();
   // Only the top flow is searched; the result is null when no flow is active or the top flow
   // lacks the name.
   if (flow!=null) {
          bean = flow.getBean(name);
   }
   return bean;
 }

 public Object getBeanRecursive(String name) {
   return flowStack.getBeanRecursive(name);
 }

 public void setBean(String name, Object bean) {
   synchronized (this) {
     // Checked under the same lock startFlow uses to set startingFlowName.
     if (name.equals(startingFlowName+JacnClassVisitor.PROXY_TARGET_APPENDIX)) {
       return;
     }
   }

     Flow flow = flowStack.peekFlow();
     if (flow!=null) {
      flow.putBean(name,bean);
     }
     else {
       // An empty tree is an error, and the message carries whatever flow id the current request
       // holds.
       String fid = getContextFlowPath();
       throw new RuntimeException("the flowstacck is empty while the context contains flowid: "+fid);
     }

 }

 public void setHomeViewId(String string) {
   this.homeViewId=string;
 }

 /**
  * Returns the hint once and clears it, so a second call returns null until the hint is set again.
  */
 public String popViewHint() {
  String hint=viewHint;
  viewHint=null;
  return hint;
 }



 public static FlowManager getCurrentInstance() {
  return getCurrentInstance(FacesContext.getCurrentInstance());
}

public String getHomeViewId() {
  return homeViewId;
}

/**
 * One remembered redirect: when it happened, the request path it targets and the flow path the
 * request was in.
 */
static class RedirectEvent implements Serializable{
  private static final long serialVersionUID = 6111947526021055504L;

  public RedirectEvent(Date time, String redirectPath, String flowPath) {
    this.time=time;
    this.path=redirectPath;
    this.flowPath=flowPath;
  }

  Date time;
  String path;
  String flowPath;
}

public synchronized void linkToFlow(String redirectPath) {
  RedirectEvent redirectEvent =
      new RedirectEvent(new Date(), redirectPath,
      getContextFlowPath());
  // Matches are collected first and removed after the loop, so nothing is removed while the
  // iterator runs; afterwards the list holds one event per redirect path, the newest.
  List thingsToRemove= new ArrayList();
  for (Iterator iter = redirectList.iterator(); iter.hasNext(); ) {
    RedirectEvent redi = (RedirectEvent) iter.next();
    if (redi.path.equals(redirectPath)) {
        thingsToRemove.add(redi);
    }
  }
  redirectList.removeAll(thingsToRemove);
  redirectList.add(redirectEvent);
}

public synchronized String getFlowPathForRedirect(String requestPath) {
  String flowPath = null;

  // Only the first event whose path equals requestPath is used. The loop breaks after it, even
  // after a removal, so the iterator is not advanced over the changed list.
  for (Iterator iter = redirectList.iterator(); iter.hasNext(); ) {
    RedirectEvent r = (RedirectEvent) iter.next();
    String rpath = r.path ;

    if (rpath.equals(requestPath)) {
      boolean isCloseEnough = (new Date().getTime() - (r.time.getTime())) < REQUEST_TTL;
        flowPath = r.flowPath;
        Flow f= flowStack.getFlow(flowPath);
        // A redirect made outside any flow has no flow path and is not stale.
        if (f==null && flowPath!=null) {
          // The stale event is dropped, then the browser is sent to the nearest existing
          // ancestor's home view or to the application home view; the flow path is still returned.
          redirectList.remove(r);
          f = getValidParentRecursive(flowPath);
          if (f==null) {
            log.warn("there is no flow to match the requestPath: "+requestPath+". redirect to home page");
            redirectImmediate(getHomeViewId());
          } else {
            log.warn("there is no flow to match the requestPath: "+requestPath+". redirect to parent flow view");
            String vid = f.getFlowController().getHomeView();
            redirectImmediate(vid);
          }
        }
        break;
    }
  }

  return flowPath;
}


/**
 * Builds the view's action URL through the view handler, encodes it and redirects, then marks the
 * response complete so JSF skips the remaining lifecycle phases. An IOException is rethrown as
 * FacesException.
 */
private void redirectImmediate(String vid) {
  FacesContext fc = FacesContext.getCurrentInstance();
  ExternalContext ec = fc.getExternalContext();
  String redirectPath = fc.getApplication().
      getViewHandler().
      getActionURL(fc, vid);
  try {
    ec.redirect(ec.encodeActionURL(redirectPath));
  }
  catch (IOException e) {
    throw new FacesException(e.getMessage(), e);
  }
  fc.responseComplete();
}

/**
 * Walks up parent paths via FlowTree.getParentPath until a flow is found, returning null once the
 * path is null or empty.
 */
private Flow getValidParentRecursive(String flowPath) {
  Flow f= flowStack.getFlow(flowPath);
  if (f==null) {
    flowPath = FlowTree.getParentPath(flowPath);
    if (flowPath==null || flowPath.length()==0)
      return null;
    f = getValidParentRecursive(flowPath);
  }
  return f;
}

  /**
   * Does nothing when the flow exists. Otherwise it redirects to the nearest ancestor's home view,
   * which must be non-empty and start with "/", or to the application home view when no ancestor
   * remains.
   */
  public void synchIdWithFlow(String flowPath) {
    Flow f= flowStack.getFlow(flowPath);
    if (f==null) {
      f = getValidParentRecursive(flowPath);
      if (f==null) {
        log.warn("there is no flow/parent flow to match the flowPath: "+flowPath+". redirect to home page");
        redirectImmediate(getHomeViewId());
      } else {
        log.warn("there is no flow to match the exact path: "+flowPath+". redirect to ancestor flow view");
        String vid = f.getFlowController().getHomeView();
        if (vid==null || vid.length()==0 || ! vid.startsWith("/")) {
          String err = "bad home view for "+f.getFlowController().getClass().getName()+". please override getHomeView()";
          log.error(err);
          throw new RuntimeException(err);
        }
        redirectImmediate(vid);
      }
    }

  }

}
