/*
 * Spring application context whose bean definitions come from compiled config classes and,
 * optionally, from XML files. On refresh, loadBeanDefinitions builds a new
 * JacnBeanDefinitionReader, reads each config class's .class resource through it and gathers the
 * reader's bean scopes into beanScopeMap. It then loads any XML locations into the same factory
 * with a plain XmlBeanDefinitionReader. getScope answers from the gathered scopes.
 */
package bran.spring.jacn;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class JacnApplicationContext extends
        AbstractRefreshableApplicationContext {

	private Class[] configClasses;

	private JacnBeanDefinitionReader jacnReader;

	private String[] xmlConfigs;

	HashMap beanScopeMap = new HashMap();

	PropertyChangeListener pcl;

	public JacnApplicationContext(Class jacnConfig) throws BeansException {
		this(jacnConfig, true);
	}

	public JacnApplicationContext(Class[] jacnConfigs) throws BeansException {
		this(jacnConfigs, true);
	}

	/**
	 * With refresh false, a caller can call setPropertyChangeListener before calling refresh, so
	 * that the listener receives the generated XML text.
	 */
	public JacnApplicationContext(Class jacnConfig, boolean refresh)
	        throws BeansException {
		this.configClasses = new Class[] { jacnConfig };
		if (refresh)
			this.refresh();
	}

	public JacnApplicationContext(Class[] jacnConfigs, boolean refresh) {
		this.configClasses = jacnConfigs;
		if (refresh)
			this.refresh();
	}

	/**
	 * Each location is trimmed and must end in ".xml". " beans.xml " is kept as "beans.xml", and
	 * "beans.properties" throws before any refresh.
	 */
	public JacnApplicationContext(Class[] jacnConfigs,
			String[] xmlConfigLocations, boolean refresh) {
		configClasses = jacnConfigs;
		xmlConfigs = new String[xmlConfigLocations.length];
		for (int i = 0; i < xmlConfigLocations.length; i++) {
			String loc = xmlConfigLocations[i].trim();
			if (!loc.endsWith(".xml"))
				throw new RuntimeException(
				        "xmlConfigLocations parameter takes xml path only");
			xmlConfigs[i] = loc;
		}
		if (refresh)
			this.refresh();
	}

	/**
	 * Called by Spring during refresh. A fresh reader is made each time, and the listener is
	 * passed on only if one was set beforehand.
	 */
	protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory)
	        throws IOException {

		jacnReader = new JacnBeanDefinitionReader(beanFactory);
		if (pcl != null)
			jacnReader.setPcl(getPcl());

		// Configure the bean definition beanFactory with this context's
		// resource
		// loading environment.
		jacnReader.setResourceLoader(this);

		if (configClasses != null) {
			for (int i = 0; i < configClasses.length; i++) {
				Class cls = configClasses[i];
				jacnReader.loadBeanDefinitions(getResource(cls));
				Map scopeMap = jacnReader.getBeanScopeMap();
				// The reader replaces its scope map on each load, so the map is copied after every
				// class. A bean name found in a later class overwrites the scope from an earlier
				// one.
				beanScopeMap.putAll(scopeMap);
			}
		}

		// XML definitions are loaded after all config classes, into the same bean factory.
		if (xmlConfigs != null && xmlConfigs.length > 0) {
			XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(
			        beanFactory);
			xmlReader.setResourceLoader(this);
			for (int i = 0; i < xmlConfigs.length; i++) {
				// getResources resolves each location as a pattern, so one entry may stand for
				// several files.
				xmlReader.loadBeanDefinitions(getResources(xmlConfigs[i]));
			}
		}
	}

	private Resource getResource(Class cls) {
		// com.acme.AppConfig becomes com/acme/AppConfig.class, which is looked up on the class
		// path.
		String classPath = cls.getName().replace('.', '/') + ".class";
		return new ClassPathResource(classPath);
	}

	public PropertyChangeListener getPcl() {
		return pcl;
	}

	public void setPropertyChangeListener(PropertyChangeListener pcl) {
		this.pcl = pcl;
	}

	/**
	 * Returns null when the bean name is not in the map.
	 */
	public String getScope(String beanName) {
		return (String) beanScopeMap.get(beanName); // may be null
	}

}
