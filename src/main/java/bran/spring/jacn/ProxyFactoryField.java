/*
 * Builds a Spring ProxyFactoryBean bean element around a target field's bean. The private
 * constructor renames the target by appending PROXY_TARGET_APPENDIX and gives the proxy the
 * original id. Existing references by that name therefore reach the proxy. Later calls add the
 * proxyInterfaces or proxyTargetClass property and interceptor names, or change the target's
 * element (autowire, lazy-init, merged values).
 */
package bran.spring.jacn;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.springframework.aop.framework.ProxyFactoryBean;

public class ProxyFactoryField
    extends FieldElementObj {
  protected FieldElementObj target;

  public static final String INTER_PROP = "interceptorNames";

  public static ProxyFactoryField proxy(FieldElementObj target) {
    return new ProxyFactoryField(target);
  }

  public ProxyFactoryField(String classDesc, String id,
                           boolean isSynthesized) {
    super(classDesc, id, isSynthesized);
  }

  private ProxyFactoryField(FieldElementObj target) {
    super(ProxyFactoryBean.class.getName(), target.name, false);

    // The target must already carry an id attribute; for id "dao", the target becomes
    // "dao__target" and the proxy takes "dao".
    Attribute idAttr = target.e.getAttribute("id");
    String oldId = idAttr.getValue();
    String newId = oldId + JacnClassVisitor.PROXY_TARGET_APPENDIX;
    idAttr.setValue(newId);
    target.name = newId;

    this.target = target;
    this.name = oldId;

    // Replaces any element set by the superclass constructor, so only the one built here is
    // emitted.
    this.e=new Element("bean");
    e.getAttributes().add(new Attribute("id", this.name));
    e.getAttributes().add(new Attribute("class",
                                        ProxyFactoryBean.class.getName()));
    Element singletonEle = new Element("property");
    singletonEle.getAttributes().add(new Attribute("name", "singleton"));
    Element v = new Element("value");
    // The proxy's singleton flag mirrors the target's.
    if (target.isSingleton()) {
      v.setText("true");
    }
    else {
      v.setText("false");
    }
    singletonEle.addContent(v);
    e.addContent(singletonEle);

    // The target is named by a plain value rather than a ref, using the renamed id.
    Element tarEle = new Element("property");
    tarEle.getAttributes().add(new Attribute("name", "targetName"));
    Element refe = new Element("value");
    refe.setText(target.name);
    tarEle.addContent(refe);
    e.addContent(tarEle);

  }

  /**
   * A non-empty interface array gives an interface proxy; a null or empty one sets
   * proxyTargetClass to true, so the target's class is proxied instead.
   */
  public void addProxyInterfaces(ArrayObject interfaces) {
    if (interfaces != null && interfaces.getArrayLength() > 0) {
      Element te = new Element("property");
      te.getAttributes().add(new Attribute("name", "proxyInterfaces"));
      te.addContent(interfaces.e);
      e.addContent(te);
    }
    else {
      Element te = new Element("property");
      te.getAttributes().add(new Attribute("name", "proxyTargetClass"));
      te.addContent(ConvertUtil.newValueElement("true"));
      e.addContent(te);

    }
  }

  /**
   * The first call creates the interceptorNames property and its list; later calls find that
   * property by XPath and append to the same list, keeping call order. A null interceptor is
   * ignored.
   */
  public void addInterceptor(FieldElementObj inter) {
    if (inter != null) {
      try {

        XPath xpath = XPath.newInstance("./property[@name='" + INTER_PROP + "']");
        Element p = (Element) xpath.selectSingleNode(e);
        if (p == null) {
          p = new Element("property");
          p.getAttributes().add(new Attribute("name", INTER_PROP));
          Element le = new Element("list");
          p.addContent(le);
          e.addContent(p);
        }
        Element plist = (Element) XPath.newInstance("list").selectSingleNode(p);
        Element pv = new Element("value");
        pv.setText(inter.name);
        plist.addContent(pv);

      }
      catch (JDOMException e1) {
        throw new RuntimeException("addInterceptor went wrong: " + e1);
      }
    }

  }

  /**
   * Every child must be a ref, otherwise a RuntimeException is thrown; the FieldElementObj made
   * for each one only carries the bean name to the overload above.
   */
  public void addInterceptor(ArrayObject advices) {
    if (advices == null) {
      return;
    }

    List refs = advices.e.getChildren();
    Iterator iter = refs.iterator();
    while (iter.hasNext()) {
      Element e = (Element) iter.next();
      if (!e.getName().equals("ref")) {
        throw new RuntimeException("interceptors must be fields.");
      }
      String adviceName = e.getAttributeValue("bean");
      FieldElementObj bogus = new FieldElementObj(String.class.getName(), adviceName);
      addInterceptor(bogus);
    }

  }

  public XmlElementObject getTarget() {
    return target;
  }

  public void setTarget(FieldElementObj target) {
    this.target = target;

  }

  /**
   * Autowiring is set on the target's element, not on the proxy bean.
   */
  public void autoWireByName() {
    this.target.e.getAttributes().add(new Attribute(
        "autowire", "byName"));
  }

  public void autoWireByType() {
    this.target.e.getAttributes().add(new Attribute(
        "autowire", "byType"));
  }

  /**
   * Lazy-init is set on both the proxy and the target.
   */
  public void lazyInit() {
    e.getAttributes().add(new Attribute(
        "lazy-init", "true"));
    this.target.e.getAttributes().add(new Attribute(
        "lazy-init", "true"));
  }

  /**
   * A value assigned to the proxy field is merged into the target's element, which stays on the
   * left of the merge.
   */
  public void assignedValue(XmlElementObject obj) {
    ConvertUtil.merge2Left(this.target.e, obj.e);

  }
}
