/*
 * Beans the variable resolver returns that implement this get the request attribute map.
 */
package bran.spring.jacn.faces;

import java.util.Map;

public interface RequestScopeAware {
	public void setRequestScope(Map requestScope);
}
