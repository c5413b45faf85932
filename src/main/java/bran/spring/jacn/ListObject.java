/*
 * Wraps a JDOM list element: addValue appends a bean reference for a field value and embeds the
 * value's own element otherwise.
 */
package bran.spring.jacn;

import org.jdom.Element;

class ListObject extends XmlElementObject {
  Class implClass;

  ListObject(Object cst) {
    super(cst);
    this.e = new Element("list");
  }

public Class getImplClass() {
	return implClass;
}

public void setImplClass(Class implClass) {
	this.implClass = implClass;
}

void addValue(XmlElementObject value) {
    if (value.isField()) {
      this.e.addContent(JacnMethodVisitor.newRefBean(value.name));
    }
    else {
      this.e.addContent(value.e);
    }
  }



}
