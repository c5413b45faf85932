/*
 * Stack of Flow objects whose typed push, pop and peek are synchronized, and whose getFlowPath
 * joins flow ids from bottom to top with "/".
 */
package bran.spring.jacn.faces;

import java.util.Iterator;
import java.util.Stack;

public class FlowStack extends Stack {
  public static final String FLOW_SEPARATOR = "/";
  public synchronized String getFlowPath() {
    String res="";
    for (Iterator iter = iterator(); iter.hasNext();) {
      Flow f = (Flow) iter.next();
      res+=FLOW_SEPARATOR+f.getFlowid();
    }
    // Example: ids "a-0" then "b-1" give "/a-0/b-1"; an empty stack yields null rather than "".
    return "".equals(res)?null:res;
  }
  public synchronized Object pushFlow(Flow item) {
    return super.push(item);
  }
  public synchronized Flow popFlow() {
    return (Flow) super.pop();
  }
  public synchronized Flow peekFlow() {
    // peek and pop throw EmptyStackException on an empty stack.
    return (Flow) peek();
  }
}
