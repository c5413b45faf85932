/*
 * Beans the variable resolver returns that implement this get the current HttpSession, or null
 * when none exists.
 */
package bran.spring.jacn.faces;

import javax.servlet.http.HttpSession;

public interface HttpSessionAware {
	public void setHttpSession(HttpSession session);
}
