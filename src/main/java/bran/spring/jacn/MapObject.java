/*
 * Builds a map element of entry children, each keyed by the given name; field values become bean
 * references, others embed their own element.
 */
package bran.spring.jacn;

import org.jdom.Attribute;
import org.jdom.Element;

class MapObject
    extends XmlElementObject {



  MapObject(Object cst) {
    super(cst);
    this.e = new Element("map");
  }

  void addValue(String name, XmlElementObject value) {
    Element entry = new Element("entry");
    entry.getAttributes().add(new Attribute("key", name));

    if (value.isField()) {
      entry.addContent(JacnMethodVisitor.newRefBean(value.name));
    }
    else {
      entry.addContent(value.e);
    }
    this.e.addContent(entry);
  }




}
