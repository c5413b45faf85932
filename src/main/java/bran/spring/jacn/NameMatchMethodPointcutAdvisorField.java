/*
 * Synthesized advisor bean whose advice property references the given id. Its mappedNames property
 * holds a copy of the names array element. For id "log", the bean id is
 * "log__NameMatchMethodPointcutAdvisor".
 */
package bran.spring.jacn;

import org.jdom.Element;
import org.springframework.aop.support.NameMatchMethodPointcutAdvisor;

public class NameMatchMethodPointcutAdvisorField extends FieldElementObj {

  NameMatchMethodPointcutAdvisorField(String id, ArrayObject names) {
    super(NameMatchMethodPointcutAdvisor.class.getName(),
          id + "__NameMatchMethodPointcutAdvisor", true);
    Element p = ElementFactory.newRefPropElement("advice", id);
    this.e.addContent(p);
    p = ElementFactory.newPropElement("mappedNames");
    // Cloned so the names element keeps its own parent.
    p.addContent((Element)names.e.clone());
    this.e.addContent(p);
  }
}
