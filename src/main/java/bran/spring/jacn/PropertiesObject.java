/*
 * Builds a props element; put appends one entry from the string forms of a constant key and value.
 */
package bran.spring.jacn;

import org.jdom.Element;

class PropertiesObject
    extends XmlElementObject {


  PropertiesObject(Object cst) {
    super(cst);
    this.e = new Element("props");
    this.isProperties = true;
  }




  public void put(ConstObject key, ConstObject val) {
    String k = key.toString();
    String v = val.toString();
    this.e.addContent(JacnMethodVisitor.newPropertiesProp(k, v));
  }


}
