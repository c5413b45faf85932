/*
 * Builds a set element, adding a bean reference for field values and the value's own element for
 * others.
 */
package bran.spring.jacn;

import org.jdom.Element;

class SetObject
    extends XmlElementObject {

  SetObject(Object cst) {
    super(cst);
    this.e = new Element("set");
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
