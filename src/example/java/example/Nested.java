/*
 * Flow controller whose getHomeView answers /nested.jsp.
 */
package example;

import bran.spring.jacn.faces.AbstractFlowController;

public class Nested extends AbstractFlowController {
	public String getHomeView() {
		return "/nested.jsp";
	}
}
