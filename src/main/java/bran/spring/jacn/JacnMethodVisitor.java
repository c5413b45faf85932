package bran.spring.jacn;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.ASMifierAbstractVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Reads the body of wire() instruction by instruction, never running it: an operand stack of
 * XmlElementObject values and the local variable slots stand for what the code would compute, and
 * the calls on them become bean definitions in the class visitor's fields.
 */
public class JacnMethodVisitor extends ASMifierAbstractVisitor implements
        MethodVisitor, Opcodes {

	String methodName;

	int access;

	private JacnClassVisitor springConfig;

	MyStack stack = new MyStack();

	/** values stored in local variable slots, by slot index */
	Map localVars = new HashMap();

	private static int tmpVarCount = 0;

	public JacnMethodVisitor(JacnClassVisitor cv, String name, int access, String desc) {
		super("wire method visitor");
		this.springConfig = cv;
		this.methodName = name;
		this.access = access;
	}

	/** a fresh name on every call, for beans and values that have no name of their own */
	static synchronized String getTmpVarName() {
		return "_jacn_tmp_" + (tmpVarCount++);
	}

	static Element newRefBean(String beanId) {
		return ConvertUtil.newRefBean(beanId);
	}

	static Element newPropertiesProp(String key, String value) {
		Element prop = new Element("prop");
		prop.getAttributes().add(new Attribute("key", key));
		prop.setText(value);
		return prop;
	}

	public AnnotationVisitor visitAnnotationDefault() {
		notValid("visitAnnotationDefault");
		return null;
	}

	public AnnotationVisitor visitParameterAnnotation(int parameter,
	        String desc, boolean visible) {
		notValid("visitParameterAnnotation");
		return null;
	}

	public void visitCode() {
	}

	public void visitInsn(final int opcode) {
		switch (opcode) {
		case NOP:
		case RETURN:
			break;
		case ACONST_NULL:
			stack.push(new NullObject());
			break;
		case ICONST_M1:
		case ICONST_0:
		case ICONST_1:
		case ICONST_2:
		case ICONST_3:
		case ICONST_4:
		case ICONST_5:
			stack.push(new ConstObject(new Integer(opcode - ICONST_0)));
			break;
		case LCONST_0:
		case LCONST_1:
			stack.push(new ConstObject(new Long(opcode - LCONST_0)));
			break;
		case FCONST_0:
		case FCONST_1:
		case FCONST_2:
			stack.push(new ConstObject(new Float(opcode - FCONST_0)));
			break;
		case DCONST_0:
		case DCONST_1:
			stack.push(new ConstObject(new Double(opcode - DCONST_0)));
			break;
		case DUP:
			stack.push(stack.peek());
			break;
		case POP:
			stack.pop();
			break;
		case IASTORE:
		case LASTORE:
		case FASTORE:
		case DASTORE:
		case AASTORE:
		case BASTORE:
		case CASTORE:
		case SASTORE:
			XmlElementObject value = (XmlElementObject) stack.pop();
			stack.pop(); // the index: values are added in the order they are stored
			((ArrayObject) stack.pop()).addValue(value);
			break;
		default:
			notValid("visitInsn " + OPCODES[opcode]);
		}
	}

	public void visitIntInsn(final int opcode, final int operand) {
		switch (opcode) {
		case BIPUSH:
		case SIPUSH:
			stack.push(new ConstObject(new Integer(operand)));
			break;
		case NEWARRAY:
			stack.push(new ArrayObject(TYPES[operand], intValue(stack.pop())));
			break;
		default:
			notValid("visitIntInsn " + OPCODES[opcode]);
		}
	}

	public void visitVarInsn(int opcode, int varIndex) {
		switch (opcode) {
		case ILOAD:
		case LLOAD:
		case FLOAD:
		case DLOAD:
		case ALOAD:
			if (varIndex == 0) {
				stack.push(new ThisVar(springConfig.className));
			} else {
				stack.push(localVars.get(new Integer(varIndex)));
			}
			break;
		case ISTORE:
		case LSTORE:
		case FSTORE:
		case DSTORE:
		case ASTORE:
			XmlElementObject value = (XmlElementObject) stack.pop();
			localVars.put(new Integer(varIndex), value);
			break;
		default:
			notValid("visitVarInsn " + OPCODES[opcode]);
		}
	}

	public void visitTypeInsn(int opcode, String desc) {
		switch (opcode) {
		case NEW:
			Class c = loadClass(ConvertUtil.desc2reg(desc));
			if (Properties.class.isAssignableFrom(c)) {
				stack.push(new PropertiesObject(desc));
			} else if (Map.class.isAssignableFrom(c)) {
				stack.push(new MapObject(desc));
			} else if (List.class.isAssignableFrom(c)) {
				stack.push(new ListObject(desc));
			} else if (Set.class.isAssignableFrom(c)) {
				stack.push(new SetObject(desc));
			} else {
				stack.push(new VarElementObj("L" + desc + ";", getTmpVarName()));
			}
			break;
		case ANEWARRAY:
			stack.push(new ArrayObject(desc, intValue(stack.pop())));
			break;
		case CHECKCAST:
			break;
		default:
			notValid("visitTypeInsn " + OPCODES[opcode] + " " + desc);
		}
	}

	// FieldInsn: getstatic 178, putstatic 179, getfield 180, putfield 181
	public void visitFieldInsn(final int opcode, final String owner,
	        final String name, final String desc) {
		switch (opcode) {
		case GETFIELD:
			stack.pop(); // this
		case GETSTATIC:
			stack.push(getFieldElement(owner, name, desc));
			break;
		case PUTFIELD:
		case PUTSTATIC:
			XmlElementObject value = (XmlElementObject) stack.pop();
			if (opcode == PUTFIELD) {
				stack.pop(); // this
			}
			FieldElementObj field = getFieldElement(owner, name, desc);
			String implClass = value.e.getAttributeValue("class");
			if (implClass != null) {
				field.setClassName(implClass);
			}
			field.assignedValue(value);
			break;
		default:
			notValid("visitFieldInsn " + OPCODES[opcode]);
		}
	}

	/**
	 * A field of this config class is its bean; a field of another class stands for a reference to
	 * the bean of that name.
	 */
	private FieldElementObj getFieldElement(String owner, String name, String desc) {
		FieldElementObj f = null;
		if (owner.equals(springConfig.className)) {
			f = (FieldElementObj) springConfig.fldElems.get(name);
		}
		return f != null ? f : new FieldElementObj(desc, name);
	}

	public void visitMethodInsn(final int opcode, final String owner,
			final String methodName, final String desc) {
		Type[] argTypes = Type.getArgumentTypes(desc);
		XmlElementObject[] args = new XmlElementObject[argTypes.length];
		for (int i = args.length - 1; i >= 0; i--) {
			args[i] = (XmlElementObject) stack.pop();
		}
		XmlElementObject result = null;
		if (opcode == INVOKESTATIC) {
			if (methodName.equals("valueOf") && owner.startsWith("java/lang/") && args.length == 1) {
				result = args[0];
			} else {
				notValid("visitMethodInsn " + owner + "." + methodName);
			}
		} else if (methodName.equals("<init>")) {
			stack.pop(); // the receiver; its twin from DUP stays on the stack
			if (args.length == 1 && owner.startsWith("java/lang/")) {
				// new Integer(3), new String("x"): the constant itself
				stack.pop();
				stack.push(args[0]);
			} else if (args.length > 0) {
				notValid("constructor with arguments: " + owner);
			}
		} else {
			XmlElementObject receiver = (XmlElementObject) stack.pop();
			if (receiver instanceof ThisVar) {
				result = callOnThis(methodName, args);
			} else if (receiver instanceof ListObject && methodName.equals("add") && args.length == 1) {
				((ListObject) receiver).addValue(args[0]);
			} else if (receiver instanceof SetObject && methodName.equals("add") && args.length == 1) {
				((SetObject) receiver).addValue(args[0]);
			} else if (receiver instanceof PropertiesObject && (methodName.equals("put") || methodName.equals("setProperty"))) {
				((PropertiesObject) receiver).put((ConstObject) args[0], (ConstObject) args[1]);
			} else if (receiver instanceof MapObject && methodName.equals("put")) {
				((MapObject) receiver).addValue(args[0].toString(), args[1]);
			} else if ((receiver.isField() || receiver.isLocalVariable()) && methodName.startsWith("set") && args.length == 1) {
				setProperty(receiver, ConvertUtil.getPropFromMethodName(methodName), args[0]);
			} else {
				notValid("visitMethodInsn " + owner + "." + methodName);
			}
		}
		if (result == null && Type.getReturnType(desc) != Type.VOID_TYPE) {
			result = new NullObject();
		}
		if (result != null) {
			stack.push(result);
		}
	}

	/**
	 * The calls a config class makes on itself, the methods of AbstractJacnConfigFile.
	 */
	private XmlElementObject callOnThis(String name, XmlElementObject[] args) {
		if (name.equals("refBean")) {
			return new FieldElementObj("Ljava/lang/Object;", args[0].toString());
		} else if (name.equals("bindValue")) {
			return args[0];
		} else if (name.equals("lazyInit")) {
			((FieldElementObj) args[0]).lazyInit();
		} else if (name.equals("autoWireByName")) {
			((FieldElementObj) args[0]).autoWireByName();
		} else if (name.equals("autoWireByType")) {
			((FieldElementObj) args[0]).autoWireByType();
		} else {
			notValid("visitMethodInsn " + name);
		}
		return null;
	}

	/**
	 * A field value is a reference to that bean, anything else its element; on a proxied field
	 * the property goes to its target.
	 */
	private void setProperty(XmlElementObject receiver, String prop, XmlElementObject value) {
		Element bean = receiver.e;
		if (receiver instanceof ProxyFactoryField) {
			bean = ((ProxyFactoryField) receiver).getTarget().e;
		}
		if (value.isField()) {
			bean.addContent(ConvertUtil.newPropRefNode(prop, value.name));
		} else {
			Element p = ConvertUtil.newPropElement(prop);
			p.addContent(value.e.getParent() == null ? value.e : (Element) value.e.clone());
			bean.addContent(p);
		}
	}

	private static int intValue(Object length) {
		return ((Number) ((XmlElementObject) length).o).intValue();
	}

	private Class loadClass(String className) {
		try {
			return Class.forName(className, false, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void visitJumpInsn(final int opcode, final Label label) {
		notValid("visitJumpInsn " + OPCODES[opcode]);
	}

	public void visitLabel(final Label label) {
	}

	public void visitLdcInsn(final Object cst) {
		stack.push(new ConstObject(cst));
	}

	public void visitIincInsn(int varIndex, int increment) {
		notValid("visitIincInsn");
	}

	public void visitTableSwitchInsn(int min, int max, Label dflt,
	        Label[] labels) {
		notValid("visitTableSwitchInsn");
	}

	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		notValid("visitLookupSwitchInsn");
	}

	public void visitMultiANewArrayInsn(String desc, int dims) {
		notValid("visitMultiANewArrayInsn");
	}

	public void visitTryCatchBlock(Label start, Label end, Label handler,
	        String type) {
		notValid("visitTryCatchBlock");
	}

	public void visitLocalVariable(String name, String desc, String signature,
	        Label start, Label end, int index) {
	}

	public void visitLineNumber(int line, Label start) {
	}

	public void visitMaxs(int maxStack, int maxLocals) {
	}

	public void visitEnd() {
	}

	private void notValid(String msg) {
		throw new RuntimeException("instruction not supported: " + msg);
	}

}
