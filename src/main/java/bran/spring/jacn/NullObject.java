/*
 * Represents null as an empty value element carrying no constant.
 */
package bran.spring.jacn;

import org.jdom.Element;

class NullObject
    extends XmlElementObject {

  NullObject() {
    super(null);
    this.e = new Element("value");
  }


}
