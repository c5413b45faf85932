package bran.spring.jacn;

import org.jdom.Element;

/**
 * Base holder linking a bytecode value to the JDOM bean element it generates.
 */
class XmlElementObject implements Cloneable {
	/** name of the bean, name of field, name of or unique method except bean constructors, name of tmp variables for local
		variables */
	public String name;
	protected boolean isField = false;
	protected boolean isLocalVar = false;
	/** the local variable index, needed for storing and retrieving vars into the stack */
	int localVarIndex;
	/** type or class descriptor; has descriptor like [Ljava.lang.Object; or Ljava.lang.Object; */
	String typeDesc;
	Object o;
	/** non-immutable field or local variables. must be clone-able before extracting children */
	Element e;
	boolean isArray = false;
	boolean isProperties = false;
	/** Class.getName format */
	protected String className = null;
	
	XmlElementObject(Object cst) {
		this.o = cst;
		name = JacnMethodVisitor.getTmpVarName();
	}
	
	/**
	 * The copy is shallow, so clones share the same Element.
	 */
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Unreachable while the class implements Cloneable.
			return new Object();
		}
	}
	
	void setE(Element e) {
		this.e = e;
	}
	
	boolean isArray() {
		// Subclass type takes precedence; the flag only matters for other classes.
		return this instanceof ArrayObject || isArray;
	}

	boolean isField() {
		return this instanceof FieldElementObj || isField;
	}

	boolean isLocalVariable() {
		return this instanceof VarElementObj || isLocalVar;
	}

	/** the format is in ASM Type class format */
	public String getClassName() {
		// Derived lazily from typeDesc and cached; a value set through setClassName is never
		// overwritten.
		if(className == null) {
			className = ConvertUtil.desc2reg(typeDesc);
		}
		return className;
	}

	/** the format is in ASM Type class, i.e. Type.getClassName() format */
	public void setClassName(String implClassName) {
		this.className = implClassName;
	}
	
}
