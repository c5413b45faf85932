/*
 * Checks the plugin calls in PluginConfig: placeholders resolved from properties files, a
 * prototype mark, and session and request scopes.
 */
package bran.spring.jacn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Collections;

import org.junit.Test;

import bran.spring.jacn.sample.Bean;
import bran.spring.jacn.sample.PluginConfig;

public class PluginTest {
	/**
	 * JUnit makes a new instance per test, so each test builds its own context.
	 */
	JacnApplicationContext ctx = new JacnApplicationContext(PluginConfig.class);

	@Test
	public void placeholdersAreResolvedFromPropertiesFiles() {
		assertEquals("hello", ((Bean) ctx.getBean("greeter")).name);
		Bean listed = (Bean) ctx.getBean("listed");
		assertEquals("bye", listed.name);
		assertEquals("a list elsewhere keeps its values", Collections.singletonList("x"), listed.list);
	}

	@Test
	public void markPrototypeAndWebScopes() {
		assertNotSame(ctx.getBean("marked"), ctx.getBean("marked"));
		assertEquals("session", ctx.getScope("sessionBean"));
		assertEquals("request", ctx.getScope("requestBean"));
	}
}
