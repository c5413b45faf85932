/*
 * Beans the variable resolver returns that implement this get the request parameter map.
 */
package bran.spring.jacn.faces;

import java.util.Map;

public interface RequestParametersAware {
	public void setRequestParameters(Map requestParameters);
}
