/*
 * Puts a TransactionProxyFactoryBean definition in front of a target bean. The target is renamed
 * and the proxy takes over its original id, so references by that id reach the proxy. The add
 * methods then append transaction manager, attributes and interceptor properties to the proxy
 * element.
 */
package bran.spring.jacn;

import org.jdom.Attribute;
import org.jdom.Element;
import org.springframework.transaction.interceptor.TransactionProxyFactoryBean;

/**
 * Creates a transactional proxy for a bean.
 */

public class TxProxyObject extends ProxyFactoryField {
	Class proxyClass;
	String name;
	
	public static TxProxyObject txProxy(FieldElementObj target) {
		return new TxProxyObject(target);
	}
	
	private TxProxyObject(FieldElementObj target) {
		super(TransactionProxyFactoryBean.class.getName(), target.name, false); 
		/*rename the target; the proxy takes over its original id*/
		Attribute idAttr = target.e.getAttribute("id");
		String oldId = idAttr.getValue();
		// For example, id "orderService" becomes "orderService" followed by PROXY_TARGET_APPENDIX,
		// and the proxy element reuses "orderService".
		String newId = oldId+JacnClassVisitor.PROXY_TARGET_APPENDIX;
		idAttr.setValue(newId);
		target.name = newId;
		
		this.target = target;
		this.name = oldId;
		// The proxy element is built here and replaces any element set by the superclass
		// constructor.
		e = new Element("bean");
		e.getAttributes().add(new org.jdom.Attribute("id", this.name));
		e.getAttributes().add(new org.jdom.Attribute("class", TransactionProxyFactoryBean.class.getName()));
		Element tarEle = new Element("property");
		tarEle.getAttributes().add(new org.jdom.Attribute("name", "target"));
		Element refe = new Element("ref");
		// The ref points at the renamed target, so it must come after target.name is updated
		// above.
		refe.getAttributes().add(new org.jdom.Attribute("bean", target.name));
		tarEle.addContent(refe);
		e.addContent(tarEle);
		// A singleton target yields a singleton proxy; any other target gets a lazy-init proxy.
		if(target.isSingleton()) {
			e.getAttributes().add(new org.jdom.Attribute("singleton", "true"));
		} else {
			e.getAttributes().add(new org.jdom.Attribute("lazy-init", "true"));
		}
	}
	
	void addTxManager(XmlElementObject txManObj) {
		Element te = new Element("property");
		te.getAttributes().add(new org.jdom.Attribute("name", "transactionManager"));
		// A field is referenced by bean name; any other object is embedded as a cloned copy of its
		// element.
		if(txManObj.isField()) {
			Element refe = new Element("ref");
			refe.getAttributes().add(new org.jdom.Attribute("bean", txManObj.name));
			te.addContent(refe);
		} else {
			te.addContent((Element)txManObj.e.clone());
		}		
		e.addContent(te);		
	}
	
	void addTxAttributes(PropertiesObject props) {
		Element te = new Element("property");
		te.getAttributes().add(new org.jdom.Attribute("name", "transactionAttributes"));
		te.addContent((Element)props.e.clone());
		e.addContent(te);	
	}

	void addPreInterceptors(ArrayObject inters) {
		// A null or empty array adds no property at all.
		if(inters != null && inters.getArrayLength() > 0) {
			Element te = new Element("property");
			te.getAttributes().add(new org.jdom.Attribute("name", "preInterceptors"));
			te.addContent(inters.e);
			e.addContent(te);	
		}
	}
	
	void addPostInterceptors(ArrayObject inters) {
		if(inters != null && inters.getArrayLength() > 0) {
			Element te = new Element("property");
			te.getAttributes().add(new org.jdom.Attribute("name", "postInterceptors"));
			te.addContent((Element)inters.e.clone());
			e.addContent(te);	
		}
	}
}
