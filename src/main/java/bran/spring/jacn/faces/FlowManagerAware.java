/*
 * Callback through which an object receives the flow manager.
 */
package bran.spring.jacn.faces;

public interface FlowManagerAware {

  public abstract void setFlowManager(FlowManager flowManager);

}
