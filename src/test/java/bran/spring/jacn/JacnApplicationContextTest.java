/*
 * Exercises JacnApplicationContext on sample config classes: bean values, references, collections,
 * lazy and prototype beans, autowiring and lifecycle calls; a context mixing config classes with
 * an XML file, with the generated XML reported to a listener; and the refusals of a non-XML
 * location and of an unsupported instruction in wire.
 */
package bran.spring.jacn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import bran.spring.jacn.sample.BadConfig;
import bran.spring.jacn.sample.BasicConfig;
import bran.spring.jacn.sample.Bean;
import bran.spring.jacn.sample.Client;
import bran.spring.jacn.sample.FirstConfig;
import bran.spring.jacn.sample.Repo;
import bran.spring.jacn.sample.RepoImpl;
import bran.spring.jacn.sample.SecondConfig;

public class JacnApplicationContextTest {

	@Test
	public void configClassGivesItsBeans() {
		JacnApplicationContext ctx = new JacnApplicationContext(BasicConfig.class);
		Bean single = (Bean) ctx.getBean("single");
		assertSame(single, ctx.getBean("single"));
		// byName is a prototype, so each lookup makes a new bean.
		assertNotSame(ctx.getBean("byName"), ctx.getBean("byName"));
		assertEquals("single", single.name);
		assertEquals(3, single.count);
		assertTrue(single.flag);
		Object repo = ctx.getBean("repo");
		assertTrue(repo instanceof RepoImpl);
		assertSame(repo, single.ref);
		assertEquals("inner", single.inner.name);
		// One local is set on two beans; setProperty clones its element for the second, so both
		// get an inner bean named inner.
		assertEquals("the same local in a second bean", "inner", ((Bean) ctx.getBean("lazy")).inner.name);
		assertEquals(Arrays.asList(new Object[] { "a", repo }), single.list);
		// The set's value arrives through the XML as text, so 5 is the string "5".
		assertEquals(Collections.singleton("5"), single.set);
		assertSame(single, single.map.get("k"));
		assertEquals("pv", single.props.getProperty("pk"));
		assertEquals(Arrays.asList(new String[] { "n1", "n2" }), Arrays.asList(single.names));
		assertEquals(Repo.class, single.type);
		assertTrue(ctx.getBeanFactory().getBeanDefinition("lazy").isLazyInit());
		assertSame(repo, ((Client) ctx.getBean("byName")).repo);
		assertSame(repo, ((Client) ctx.getBean("byType")).repo);
		// started is already true after construction, and stopped turns true only at close.
		assertTrue(single.started);
		assertTrue(!single.stopped);
		ctx.close();
		assertTrue(single.stopped);
	}

	@Test
	public void configClassesAndXmlInOneContext() {
		// false delays refresh until the listener is set, so the listener receives the XML
		// generated during refresh.
		JacnApplicationContext ctx = new JacnApplicationContext(new Class[] { FirstConfig.class, SecondConfig.class },
				new String[] { "sample-beans.xml" }, false);
		final StringBuffer xml = new StringBuffer();
		ctx.setPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				xml.append(evt.getNewValue());
			}
		});
		ctx.refresh();
		Bean first = (Bean) ctx.getBean("first");
		assertSame(ctx.getBean("second"), first.inner);
		assertEquals("second", first.inner.name);
		assertSame(ctx.getBean("xmlRepo"), first.repo);
		assertEquals("application", ctx.getScope("first"));
		assertEquals("none", ctx.getScope("other"));
		assertTrue(xml.toString(), xml.indexOf("<bean id=\"first\"") >= 0);
		assertTrue(xml.indexOf("<bean id=\"second\"") >= 0);
	}

	@Test
	public void locationThatIsNotXmlIsRefused() {
		try {
			new JacnApplicationContext(new Class[] { FirstConfig.class }, new String[] { "beans.properties" }, false);
			fail();
		} catch (RuntimeException e) {
			assertEquals("xmlConfigLocations parameter takes xml path only", e.getMessage());
		}
	}

	@Test
	public void unsupportedInstructionInWireIsRefused() {
		try {
			new JacnApplicationContext(BadConfig.class);
			fail();
		} catch (RuntimeException e) {
			// BadConfig's wire contains a branch, which the converter refuses.
			assertTrue(e.getMessage(), e.getMessage().startsWith("instruction not supported: visitJumpInsn"));
		}
	}
}
