/*
 * Builds a TransactionInterceptor bean definition for a target bean, then appends
 * transactionManager and transactionAttributes property elements to it.
 */
package bran.spring.jacn;

import org.jdom.Attribute;
import org.jdom.Element;
import org.springframework.transaction.interceptor.TransactionInterceptor;

public class TxInterceptor extends FieldElementObj {
	TxInterceptor(String targetName) {
		// The name passed on is the target name plus "__tx_interceptor", so "orderService" becomes
		// "orderService__tx_interceptor".
		super(TransactionInterceptor.class.getName(), targetName+"__tx_interceptor", true);
	}
	
	void addTxManager(XmlElementObject txManObj) {
		Element te = new Element("property");
		te.getAttributes().add(new org.jdom.Attribute("name", "transactionManager"));
		// A field is referenced by bean name; any other object is embedded as a copy of its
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
}
