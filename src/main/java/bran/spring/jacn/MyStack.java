/*
 * Stack subclass whose push and pop only delegate to the inherited Stack methods.
 */
package bran.spring.jacn;

import java.util.Stack;

class MyStack
    extends Stack {

  private static final long serialVersionUID = 1224463164541339165L;

  public synchronized Object pop() {
    return super.pop();
  }

  public Object push(Object x) {
    return super.push(x);
  }

}
