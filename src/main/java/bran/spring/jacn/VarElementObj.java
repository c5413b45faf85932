/*
 * Represents a local variable as a bean definition element carrying its name.
 */
package bran.spring.jacn;

import org.jdom.Element;

class VarElementObj extends XmlElementObject {
	
	VarElementObj(String type, String name) {
		super(type);
		this.name = name;
		this.e = ConvertUtil.newBeanDef(ConvertUtil.desc2reg(type), name);
		isLocalVar = true;
	}
}
