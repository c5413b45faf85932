/*
 * Holds one running flow: its id, its controller, the name that controller was started under, and
 * a map of beans published into the flow. getBean answers the controller name with the controller
 * itself and any other name from the map.
 */
package bran.spring.jacn.faces;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Flow implements Serializable {

  String flowid;
  FlowManager fm;

  /**
   * Keyed by bean name; putting an existing name replaces the earlier bean.
   */
  Map flowBeans=new HashMap();

  private FlowController flowController;

  private String controllerName;

  public FlowManager getFm() {
    return fm;
  }

  public void setFm(FlowManager fm) {
    this.fm=fm;
  }

  public Flow(String flowid,FlowManager fm) {
       this.flowid=flowid;
       this.fm=fm;
  }

  public Flow(FlowController fc) {
    this.flowController=fc;
  }

  public void putBean(String id,Object bean){
    flowBeans.put(id,bean);
  }

  public String getFlowid() {
    return flowid;
  }

  public void setFlowid(String flowid) {
    this.flowid=flowid;
  }

  public FlowController getFlowController() {
    return flowController;
  }

  public void setFlowController(FlowController flowController) {
    this.flowController=flowController;
  }

  public void setControllerName(String name) {
    controllerName=name;
  }

  public Object getBean(String name) {
    // equals is called on name, so a null name throws NullPointerException.
    if (name.equals(controllerName))
      return flowController;
    else
      return flowBeans.get(name);

  }

  public String getControllerName() {
   return controllerName;
  }

}
