/*
 * Starts the example web application once for the class and drives it over HTTP with WebClient
 * instances, each a separate cookie session labelled by its User-Agent. The tests check that the
 * config class and an XML file both feed the page, and how request, session and shared values
 * behave across clicks and clients. They also check which outcomes redirect and which render a
 * view, and how nested flows keep or renew their beans.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.support.WebApplicationContextUtils;

/** The JSF jobs of the library, over HTTP against the example web application. */
public class WebDemoTest {
	/**
	 * Shared by every test. It is created once from WebDemo.start(0), and WebDemo.port reads the
	 * port back.
	 */
	static Server server;

	@BeforeClass
	public static void start() throws Exception {
		server = WebDemo.start(0);
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private WebClient client(String agent) {
		return new WebClient(WebDemo.port(server), agent);
	}

	@Test
	public void contextLoadsTheConfigClassAndTheXmlFile() throws Exception {
		WebClient browser = client("test");
		browser.get("/index.jsf");
		assertEquals("Hello, JSF!", browser.text("greeter"));
		assertEquals("Hi, XML!", browser.text("xmlGreeter"));
	}

	@Test
	public void anExpressionOutsideAFacesRequestIsNotEvaluated() throws Exception {
		WebAppContext webapp = (WebAppContext) server.getHandler();
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(webapp.getClassLoader()); // a thread of the web application
		try {
			// The bean is fetched straight from the Spring context, outside any JSF request.
			RequestInfo info = (RequestInfo) WebApplicationContextUtils
					.getWebApplicationContext(webapp.getServletContext()).getBean("requestInfo");
			assertEquals("#{header['User-Agent']}", info.getUserAgent());
		} finally {
			// Restores the test thread's own loader even when the assertion fails.
			Thread.currentThread().setContextClassLoader(old);
		}
	}

	@Test
	public void beansLiveInTheirScopes() throws Exception {
		WebClient first = client("first agent");
		first.get("/index.jsf");
		String request = first.text("request");
		assertEquals("first agent", first.text("agent"));
		first.click("form:increment", null);
		assertEquals("1", first.text("count"));
		// A different request value after the post shows the request bean is created anew for each
		// request.
		assertTrue(!request.equals(first.text("request")));
		first.click("form:increment", null);
		assertEquals("2", first.text("count"));
		// total is read from the first session and compared with the second session's value below.
		int total = Integer.parseInt(first.text("total"));

		// A new client has no cookie, so it gets its own session with count starting at 0, while
		// total rises by one with its first increment.
		WebClient second = client("second agent");
		second.get("/index.jsf");
		assertEquals("0", second.text("count"));
		assertEquals("second agent", second.text("agent"));
		second.click("form:increment", null);
		assertEquals("1", second.text("count"));
		assertEquals(String.valueOf(total + 1), second.text("total"));
	}

	@Test
	public void outcomesRedirectOrRenderAView() throws Exception {
		WebClient browser = client("test");
		browser.get("/index.jsf");
		browser.click("form:redirect", null);
		// Exactly one redirect is expected, to an absolute URL that carries the server's port.
		assertEquals(Collections.singletonList("http://127.0.0.1:" + WebDemo.port(server) + "/target.jsf"), browser.redirects);
		assertTrue(browser.page.indexOf("<h1>Target</h1>") > 0);

		String[] renderingButtons = { "form:view", "form:plain" };
		for (int i = 0; i < renderingButtons.length; i++) {
			browser.get("/index.jsf");
			browser.click(renderingButtons[i], null);
			// These two buttons reach the target page without any redirect.
			assertEquals(Collections.EMPTY_LIST, browser.redirects);
			assertTrue(browser.page.indexOf("<h1>Target</h1>") > 0);
		}
		browser.get("/index.jsf");
		browser.click("form:increment", null);
		assertEquals("an empty outcome stays on the page", Collections.EMPTY_LIST, browser.redirects);
		assertTrue(browser.page.indexOf("This session counted") > 0);
	}

	@Test
	public void nestedFlowsKeepTheirBeans() throws Exception {
		WebClient browser = client("test");
		browser.get("/home.jsf");
		browser.click("form:start", null);
		// Starting the flow redirects to the wizard, whose arg is home.
		assertTrue(browser.redirects.get(0).toString().endsWith("/wizard.jsf"));
		assertEquals("home", browser.text("arg"));
		assertEquals("0", browser.text("step"));
		browser.click("form:next", new String[] { "form:note", "a note" });
		assertEquals("1", browser.text("step"));
		assertEquals("a note", browser.text("note"));

		// The nested flow page still sees arg from the parent flow, and done returns to the step
		// page with step kept at 1.
		browser.click("form:nested", null);
		assertTrue(browser.page.indexOf("<h1>Nested flow</h1>") > 0);
		assertEquals("a bean of the parent flow", "home", browser.text("arg"));
		browser.click("form:done", null);
		assertTrue(browser.redirects.get(0).toString().endsWith("/step.jsf"));
		assertEquals("1", browser.text("step"));

		browser.click("form:finish", null);
		assertTrue(browser.page.indexOf("<h1>Home</h1>") > 0);
		// After finish, starting again must give a new flow bean, so step is 0 once more.
		browser.click("form:start", null);
		assertEquals("a fresh flow bean", "0", browser.text("step"));
	}

	@Test
	public void unknownFlowGivesAMessage() throws Exception {
		WebClient browser = client("test");
		browser.get("/home.jsf");
		browser.click("form:unknown", null);
		// The page body is the failure message, so a mismatch shows what the server rendered.
		assertTrue(browser.page, browser.page.indexOf("no flow is defined in the name of: nosuch") > 0);
	}
}
