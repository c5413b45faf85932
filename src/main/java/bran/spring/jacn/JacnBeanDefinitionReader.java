/*
 * Spring bean-definition reader that takes a compiled config class instead of an XML file.
 * loadBeanDefinitions opens the resource, and getDom runs an ASM ClassReader over it with a
 * JacnClassVisitor. That visitor produces the bean XML as text and as a DOM, together with a
 * bean-scope map. The text goes to the property-change listener if one is set. The DOM goes to the
 * inherited registerBeanDefinitions, so the rest of parsing is Spring's own XML handling. doc,
 * xmlText and beanScopeMap keep the results of the last load only.
 */
package bran.spring.jacn;

import org.objectweb.asm.ClassReader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jdom.JDOMException;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;

public class JacnBeanDefinitionReader extends XmlBeanDefinitionReader {

	Document doc;

	private String xmlText;

	PropertyChangeListener pcl;

	Map beanScopeMap;

	public PropertyChangeListener getPcl() {
		return pcl;
	}

	public void setPcl(PropertyChangeListener pcl) {
		this.pcl = pcl;
	}

	public JacnBeanDefinitionReader(BeanDefinitionRegistry beanFactory) {
		super(beanFactory);
	}

	/**
	 * Returns the number of definitions registered. IO and JDOM failures are wrapped as
	 * BeanDefinitionStoreException naming the resource.
	 */
	public int loadBeanDefinitions(Resource resource) throws BeansException {
		if (resource == null) {
			throw new BeanDefinitionStoreException("resource cannot be null");
		}

		InputStream is = null;
		try {
			is = resource.getInputStream();
			doc = getDom(is);
			return registerBeanDefinitions(doc, resource);
		} catch (IOException ex) {
			throw new BeanDefinitionStoreException(
			        "IOException parsing XML document from " + resource, ex);
		} catch (JDOMException e) {
			throw new BeanDefinitionStoreException(
			        "JDOMException building XML document from " + resource, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					// ignore
				}
			}
		}
	}

	private Document getDom(InputStream is) throws IOException, JDOMException {
		try {
			ClassReader cr = new ClassReader(is);
			JacnClassVisitor visitor = new JacnClassVisitor();
			// The false argument keeps debug information such as line numbers, so the method
			// visitors see visitLineNumber.
			cr.accept(visitor, false);
			xmlText = visitor.getXml();
			// The event carries property "xmlText" with old value null and the generated XML as
			// its new value.
			if (pcl != null)
				pcl.propertyChange(new PropertyChangeEvent(this, "xmlText", null, xmlText));

			// Replaced on every load rather than merged, so callers must copy the map after each
			// resource.
			beanScopeMap = visitor.getBeanScopeMap();
			return visitor.getDOM();
		} finally {
			is.close();
		}
	}

	public Document getDoc() {
		return doc;
	}

	public String getXmlText() {
		return xmlText;
	}

	public void setXmlText(String xmlText) {
		this.xmlText = xmlText;
	}

	public Map getBeanScopeMap() {
		return beanScopeMap;
	}
}
