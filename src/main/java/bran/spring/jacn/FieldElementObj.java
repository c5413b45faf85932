/*
 * Holds one Spring `<bean>` element (`e`) for a bean of a config class and edits its attributes in
 * place. Instances come either from an ASM FieldNode or from a type descriptor and id. The method
 * visitors look these objects up by field name and call setInitMethod and setDestroyMethod on
 * them. Other setters add the singleton, autowire and lazy-init attributes, and isSingleton reads
 * the singleton attribute back.
 */
package bran.spring.jacn;

import org.objectweb.asm.tree.FieldNode;

import org.jdom.Attribute;

public class FieldElementObj extends XmlElementObject {

	String webScope;

	FieldNode fieldNode;

	boolean isSynthesized = false;

	private boolean isSingleton;

	/**
	 * The bean class comes from the field's type descriptor and the bean id from the field name,
	 * so each field becomes one `<bean>`.
	 */
	FieldElementObj(FieldNode field) {
		super(field);
		this.fieldNode = field;
		e = ConvertUtil.newBeanDef(ConvertUtil.desc2reg(field.desc), field.name);
		isField = true;
	}

	public FieldElementObj(String classDesc, String id) {
		this(classDesc, id, false);
	}

	/**
	 * Builds a bean that has no FieldNode, so fieldNode stays null; the descriptor is kept in
	 * typeDesc and converted to a class name for the element.
	 */
	FieldElementObj(String classDesc, String id, boolean isSynthesized) {
		super(id);
		this.name = id;
		this.typeDesc = classDesc;
		String className = ConvertUtil.desc2reg(classDesc);
		e = ConvertUtil.newBeanDef(className, id);
		isField = true;
		this.isSynthesized = isSynthesized;
	}

	public void setSingleton(boolean b) {
		e.getAttributes().add(new Attribute("singleton", String.valueOf(b)));
	}

	/**
	 * A bean with no singleton attribute counts as a singleton. After setSingleton(false) the
	 * value is "false" and this returns false; any text other than "true", ignoring case, also
	 * gives false.
	 */
	public boolean isSingleton() {
		Attribute singletonAttr = e.getAttribute("singleton");
		if (singletonAttr == null) {
			return true;
		} else {
			return Boolean.valueOf(singletonAttr.getValue()).booleanValue();
		}
	}

	public void setInitMethod(String methodName) {
		e.getAttributes().add(new Attribute("init-method", methodName));
	}

	public void setDestroyMethod(String methodName) {
		e.getAttributes().add(new Attribute("destroy-method", methodName));
	}

	public void autoWireByName() {
		e.getAttributes().add(new Attribute("autowire", "byName"));
	}

	public void autoWireByType() {
		e.getAttributes().add(new Attribute("autowire", "byType"));
	}

	public void lazyInit() {
		e.getAttributes().add(new Attribute("lazy-init", "true"));
	}

	/**
	 * Merges the assigned element into this bean definition, keeping this
	 * field's class.
	 */
	public void assignedValue(XmlElementObject xo) {
		ConvertUtil.merge2Left(e, xo.e);
		e.setAttribute("class", this.getClassName());
	}

	public String getName() {
		return this.name;
	}

}
