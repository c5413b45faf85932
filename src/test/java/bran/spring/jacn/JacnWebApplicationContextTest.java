/*
 * Checks that a classpath wildcard location loads several config classes and keeps each one's bean
 * scopes.
 */
package bran.spring.jacn;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class JacnWebApplicationContextTest {

	@Test
	public void everyClassOfAWildcardLocationKeepsItsScopes() throws Exception {
		JacnWebApplicationContext ctx = new JacnWebApplicationContext();
		ctx.setConfigLocations(new String[] { "classpath*:bran/spring/jacn/sample/P*Config.class" });
		// Loading definitions into a bare factory fills the scopes, with no refresh and no servlet
		// context.
		ctx.loadBeanDefinitions(new DefaultListableBeanFactory());
		assertEquals("session", ctx.getScope("sessionBean")); // PluginConfig
		assertEquals("application", ctx.getScope("dataSource")); // ProxyConfig
	}
}
