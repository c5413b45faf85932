/*
 * Config class whose wire() fills a list on listed and gives greeter and listed names that are
 * ${...} placeholders. It passes two properties resources to loadProperties and
 * loadPlaceholderProperties, marks marked as prototype, and puts sessionBean and requestBean in
 * the session and request web scopes.
 */
package bran.spring.jacn.sample;

import java.util.ArrayList;
import java.util.List;

import bran.spring.jacn.AbstractJacnConfigFile;
import bran.spring.jacn.JacnBase;

/** Placeholders, JacnBase plugin calls and web scopes. */
public class PluginConfig extends AbstractJacnConfigFile {
	static Bean greeter;
	static Bean listed;
	static Bean marked;
	Bean sessionBean;
	Bean requestBean;

	public void wire() throws Exception {
		List list = new ArrayList();
		list.add("x");
		listed.setList(list);
		greeter.setName("${greeting}");
		listed.setName("${farewell}");
		JacnBase.loadProperties("jacn-test.properties");
		loadPlaceholderProperties(new String[] { "jacn-second.properties" });
		JacnBase.markPrototype(marked);
		setWebScopeSession(new Object[] { sessionBean });
		setWebScopeRequest(new Object[] { requestBean });
	}
}
