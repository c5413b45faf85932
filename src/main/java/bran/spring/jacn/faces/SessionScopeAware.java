/*
 * Beans the variable resolver returns that implement this get the session attribute map.
 */
package bran.spring.jacn.faces;

import java.util.Map;

public interface SessionScopeAware {
	public void setSessionScope(Map sessionScope);
}
