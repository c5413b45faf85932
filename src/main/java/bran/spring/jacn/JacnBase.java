/*
 * Static helpers that edit a JDOM `<beans>` document of Spring bean definitions.
 * loadPropertiesImpl creates or finds a PropertyPlaceholderConfigurer bean and appends a
 * properties file to its locations list. markPrototypeImpl sets singleton="false" on a named bean.
 * Lookups go through XPath: a lookup returns null when nothing matches, or when the expression
 * fails, after printing the stack trace. The remaining methods build `<bean>`, `<property>`,
 * `<value>` and `<ref>` elements.
 */
package bran.spring.jacn;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class JacnBase implements JacnPlugin {

	public static void loadProperties(String propFile) {

	}

	/**
	 * Repeated calls share one placeholder bean. Calls with "a.properties" and then "b.properties"
	 * give one bean whose locations list holds two `<value>` entries, in call order.
	 */
	public static void loadPropertiesImpl(Element root, String propFile) {
		assertRoot(root);

		Element phNode = getBeanNode(root, HOLDER_BEAN_NAME);
		if (phNode == null) {
			phNode = newPlaceHolderBeanNode();
			root.addContent(phNode);
		}
		// The path "property/list" matches the structure built by newPlaceHolderBeanNode, so the
		// list exists whether the bean was found or just created.
		Element elist = getElement(phNode, "property/list");
		elist.addContent(newValueElement(propFile));
	}

	public static void markPrototype(Object fld) {

	}

	/**
	 * A bean with this id must already be in the document; if there is none, e is null and adding
	 * the attribute throws.
	 */
	public static void markPrototypeImpl(Element root, String fldName) {
		Element e = getBeanNode(root, fldName);
		e.getAttributes().add(new Attribute("singleton", "false"));
	}

	public static void makeTransactional(Object fld) {

	}

	public static void makeTransactional(Element root, String fldName) {

	}

	protected static void assertRoot(Element root) {
		if (!root.getName().equals("beans"))
			notGood("<beans> root element expected");
	}

	/**
	 * Every failure message is prefixed "BasicJacConfigurer: " and thrown as an unchecked
	 * exception.
	 */
	protected static void notGood(String message) {
		throw new RuntimeException("BasicJacConfigurer: " + message);
	}

	protected static Element newValueElement(String value) {
		Element e = new Element("value");
		e.setText(value);
		return e;
	}

	public static final String HOLDER_BEAN_NAME = "propertyPlaceholderConfigurer";

	public static final String HOLDER_BEAN_CLASS = PropertyPlaceholderConfigurer.class.getName();

	/**
	 * Produces `<bean id="propertyPlaceholderConfigurer"
	 * class="…PropertyPlaceholderConfigurer"><property
	 * name="locations"><list/></property></bean>`, with an empty list for loadPropertiesImpl to
	 * fill.
	 */
	protected static Element newPlaceHolderBeanNode() {

		Element e = newBeanDef(HOLDER_BEAN_NAME, HOLDER_BEAN_CLASS);
		Element ep = newPropElement("locations");
		ep.addContent(newListNode());
		e.addContent(ep);

		return e;
	}

	private static Element newListNode() {
		return new Element("list");
	}

	protected static Element newPropElement(String propName) {
		Element r = new Element("property");
		r.getAttributes().add(new Attribute("name", propName));
		return r;
	}

	protected static Element newBeanDef(String id, String className) {
		Element e = new Element("bean");
		e.getAttributes().add(new Attribute("id", id));
		e.getAttributes().add(new Attribute("class", className));
		return e;
	}

	/**
	 * Matches only when both id and class agree. The names are placed inside quotes in the
	 * expression, so a name that contains a quote changes the query.
	 */
	protected static Element getBeanNode(Element root, String beanName,
	        String typeClass) {
		try {
			XPath xpath = XPath.newInstance("//beans/bean[@id='" + beanName
			        + "' and @class='" + typeClass + "']");
			return (Element) xpath.selectSingleNode(root);
		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected static Element getBeanNode(Element root, String beanName) {
		String path = "//beans/bean[@id='" + beanName + "']";
		return getElement(root, path);
	}

	/**
	 * selectSingleNode returns the first match or null, and the cast requires the path to select
	 * an element.
	 */
	protected static Element getElement(Element root, String path) {
		try {
			XPath xpath = XPath.newInstance(path);
			return (Element) xpath.selectSingleNode(root);
		} catch (JDOMException e) {
			e.printStackTrace();
			return null;
		}
	}

	protected static Element newRefBean(String beanId) {
		Element e = new Element("ref");
		e.getAttributes().add(new Attribute("bean", beanId));
		return e;
	}

}
