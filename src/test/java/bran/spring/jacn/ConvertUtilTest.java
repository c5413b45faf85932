/*
 * Checks conversion in both directions: a config class into Spring XML as a string, a JDOM
 * document and a W3C DOM; and a Spring XML file into Java source that is compiled in a temporary
 * folder, loaded, and compared bean by bean with a plain Spring factory reading the same file.
 */
package bran.spring.jacn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

import javax.tools.ToolProvider;

import org.jdom.input.DOMBuilder;
import org.jdom.xpath.XPath;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.FileSystemResource;

import bran.spring.jacn.sample.Bean;
import bran.spring.jacn.sample.SecondConfig;

public class ConvertUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void configClassBecomesXml() throws Exception {
		String xml = ConvertUtil.jacn2Xml(SecondConfig.class);
		assertTrue(xml, xml.indexOf("<bean id=\"second\" class=\"bran.spring.jacn.sample.Bean\" singleton=\"true\">") > 0);
		assertTrue(xml, xml.indexOf("<bean id=\"other\" class=\"bran.spring.jacn.sample.Bean\" singleton=\"false\" />") > 0);
		// The string form must equal the JDOM form serialized.
		assertEquals(xml, JacnClassVisitor.toXml(ConvertUtil.jacn2JDom(SecondConfig.class)));
		// The W3C DOM is rebuilt as JDOM so that XPath can read the name property's value.
		assertEquals("second", XPath.newInstance("/beans/bean[@id='second']/property[@name='name']/value")
				.valueOf(new DOMBuilder().build(ConvertUtil.jacn2Dom(SecondConfig.class))));
	}

	@Test
	public void xmlFileBecomesConfigClassWithTheSameBeans() throws Exception {
		File xml = new File(getClass().getResource("/xml2jacn.xml").toURI());
		File dir = tmp.getRoot();
		assertEquals(0, compile(xml));

		// The child loader finds the compiled JacnContext, and everything else through the test's
		// own loader.
		ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// The context loader points at it while the context is built; finally restores the old one
		// even if construction fails.
		Thread.currentThread().setContextClassLoader(loader);
		JacnApplicationContext jacn;
		try {
			jacn = new JacnApplicationContext(loader.loadClass("JacnContext"));
		} finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		DefaultListableBeanFactory spring = new DefaultListableBeanFactory();
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(spring);
		// Validation is off, so the file is read without being checked against its DTD or schema.
		reader.setValidating(false);
		reader.loadBeanDefinitions(new FileSystemResource(xml));

		// Both factories must define the same number of beans.
		assertEquals(Arrays.asList(spring.getBeanDefinitionNames()).size(), jacn.getBeanDefinitionNames().length);
		assertSameBeans(spring);
		assertSameBeans(jacn);
	}

	@Test
	public void txProxyWithANestedTargetGivesSourceThatCompiles() throws Exception {
		assertEquals(0, compile(new File(getClass().getResource("/xml2jacn-tx.xml").toURI())));
	}

	private int compile(File xml) throws Exception {
		File source = new File(tmp.getRoot(), "JacnContext.java");
		FileWriter out = new FileWriter(source);
		out.write(ConvertUtil.xml2JacnClass(xml));
		out.close();
		// Returns the compiler's exit code, 0 on success; the test's own classpath lets the
		// generated source see the sample and library classes.
		return ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp",
				System.getProperty("java.class.path"), "-d", tmp.getRoot().getPath(), source.getPath());
	}

	private void assertSameBeans(ListableBeanFactory factory) {
		Bean bean = (Bean) factory.getBean("bean");
		assertEquals(42, bean.count);
		assertSame(factory.getBean("repo"), bean.repo);
		assertEquals("b", bean.props.getProperty("a"));
		Bean other = (Bean) factory.getBean("other");
		// other is a prototype, so each lookup makes a new object.
		assertNotSame(other, factory.getBean("other"));
		assertSame(bean, other.inner);
	}
}
