package bran.spring.jacn.faces;

import java.io.Serializable;

/**
 * Contract for a controller that a FlowManager can start, suspend and resume. Each method returns
 * a view id.
 */
public interface FlowController extends Serializable {

  public String begin(Object arg);

  /**
   * semantically it is equivalent to returnToParent()
   *
   *
   * @see bran.spring.jacn.faces.FlowManager#returnToParent()
   */
  public String end();

  /**
   * Called on the parent once childFlow has ended. It returns the view to show next.
   */
  public String resume(FlowController childFlow);

  /** allow the controller to access/invoke flows
   * @param flowManager
   */
  public void setFlowManager(FlowManager flowManager);

  public String getHomeView();

  public void setHomeView(String viewId);

}
