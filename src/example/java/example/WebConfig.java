/*
 * Wires the web example's beans: greeter gets its message parts, each counter adds into the shared
 * total, counter and flowManager become session beans and requestInfo a request bean.
 */
package example;

import java.util.ArrayList;
import java.util.List;

import bran.spring.jacn.AbstractJacnConfigFile;
import bran.spring.jacn.faces.FlowManager;

/** The beans of the example web application (src/example/webapp). */
public class WebConfig extends AbstractJacnConfigFile {
	static Greeter greeter;
	static Counter total;
	static Actions actions;
	Counter counter;
	RequestInfo requestInfo;
	FlowManager flowManager;
	Wizard wizard;
	Nested nested;
	WizardData wizardData;

	public void wire() throws Exception {
		greeter.setGreeting("Hello");
		List names = new ArrayList();
		names.add("JSF");
		greeter.setNames(names);
		counter.setTotal(total);
		// The converter hands bindValue's argument back, so this property holds the expression
		// text itself.
		requestInfo.setUserAgent((String) bindValue("#{header['User-Agent']}"));
		flowManager.setHomeViewId("/home.jsp");
		setWebScopeSession(new Object[] { counter, flowManager });
		setWebScopeRequest(new Object[] { requestInfo });
	}
}
