/*
 * Each visit callback updates the symbolic state as the matching JVM instruction would, so the
 * state evolves in the order ASM delivers the instructions. Field accesses resolve to the class
 * visitor's bean elements, and its fldElems, synthesizedfldElems and scope map fill up as calls on
 * the config itself add proxies, advisors and web scopes. Static calls on JacnPlugin classes are
 * only recorded, and callPlugins runs them later against the finished document's root. Branches,
 * switches, increments, try blocks and other unhandled instructions throw through notValid, so
 * wire must be straight-line code.
 */
package bran.spring.jacn;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.ASMifierAbstractVisitor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

	/**
	 * Class visitor whose className identifies this config's own fields and whose bean,
	 * synthesized-bean and scope maps this visitor fills.
	 */
	private JacnClassVisitor springConfig;

	/**
	 * One entry per pushed value; a long or double also takes a single entry.
	 */
	MyStack stack = new MyStack();

	/** values stored in local variable slots, by slot index */
	Map localVars = new HashMap();

	/** JacnPlugin static calls: { Method, arguments after the root element } */
	List pluginCalls = new ArrayList();

	/**
	 * Static, so names stay distinct across every visitor in the JVM, not only within one config.
	 */
	private static int tmpVarCount = 0;

	public JacnMethodVisitor(JacnClassVisitor cv, String name, int access, String desc) {
		super("wire method visitor");
		this.springConfig = cv;
		this.methodName = name;
		this.access = access;
	}

	/** a fresh name on every call, for beans and values that have no name of their own */
	static synchronized String getTmpVarName() {
		// The first call gives _jacn_tmp_0, the next _jacn_tmp_1.
		return "_jacn_tmp_" + (tmpVarCount++);
	}

	static Element newRefBean(String beanId) {
		return ConvertUtil.newRefBean(beanId);
	}

	/**
	 * Builds one entry of a Spring props block: ("a", "b") gives <prop key="a">b</prop>.
	 */
	static Element newPropertiesProp(String key, String value) {
		Element prop = new Element("prop");
		prop.getAttributes().add(new Attribute("key", key));
		prop.setText(value);
		return prop;
	}

	/**
	 * Annotation defaults, like parameter annotations below, are refused rather than read.
	 */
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

	/**
	 * Handles the zero-operand instructions a wire body uses; any other, such as arithmetic or a
	 * value return, is refused.
	 */
	public void visitInsn(final int opcode) {
		switch (opcode) {
		case NOP:
		case RETURN:
			break;
		case ACONST_NULL:
			stack.push(new NullObject());
			break;
		// Each constant is its opcode's distance from the zero opcode: ICONST_M1 sits one below
		// ICONST_0 and gives -1, ICONST_5 gives 5.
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
		// Pushes the same object, not a copy, so after NEW and DUP the constructor call and later
		// setters work on one element.
		case DUP:
			stack.push(stack.peek());
			break;
		// Discards values nothing uses, such as the NullObject a non-void call like List.add
		// leaves.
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
			// The value is on top, with the index under it and the array below both.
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
			// The length must be a constant pushed just before, since intValue reads it as a
			// Number; TYPES maps the operand code to the element type's name.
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
			// Slot 0 of an instance method holds this, so loading it gives the ThisVar that routes
			// the following call to callOnThis.
			if (varIndex == 0) {
				stack.push(new ThisVar(springConfig.className));
			} else {
				// Any other slot gives back the exact object last stored there, so changes made
				// through one load show through every other.
				stack.push(localVars.get(new Integer(varIndex)));
			}
			break;
		case ISTORE:
		case LSTORE:
		case FSTORE:
		case DSTORE:
		case ASTORE:
			// The slot keeps the value object itself; a copy is made only when setProperty finds
			// its element already placed.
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
			// Loaded without running static initializers, only to choose how the new object is
			// modelled.
			Class c = loadClass(desc.replace('/', '.'));
			// Properties is tested before Map because Properties is itself a Map and would
			// otherwise become a plain map.
			if (Properties.class.isAssignableFrom(c)) {
				stack.push(new PropertiesObject(desc));
			} else if (Map.class.isAssignableFrom(c)) {
				stack.push(new MapObject(desc));
			} else if (List.class.isAssignableFrom(c)) {
				stack.push(new ListObject(desc));
			} else if (Set.class.isAssignableFrom(c)) {
				stack.push(new SetObject(desc));
			} else {
				// Other classes become an anonymous bean: NEW java/util/Date gives descriptor
				// Ljava/util/Date; and a fresh _jacn_tmp_ name.
				stack.push(new VarElementObj("L" + desc + ";", getTmpVarName()));
			}
			break;
		case ANEWARRAY:
			// desc is the element's internal name; the length is popped as for NEWARRAY.
			stack.push(new ArrayObject(desc, intValue(stack.pop())));
			break;
		// A cast leaves the value unchanged, so the stack is left as it is.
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
		// GETFIELD falls through after dropping its receiver, so instance and static fields are
		// read alike.
		case GETFIELD:
			stack.pop(); // this
		case GETSTATIC:
			stack.push(getFieldElement(owner, name, desc));
			break;
		case PUTFIELD:
		case PUTSTATIC:
			// The assigned value is on top, with a PUTFIELD receiver under it.
			XmlElementObject value = (XmlElementObject) stack.pop();
			if (opcode == PUTFIELD) {
				stack.pop(); // this
			}
			FieldElementObj field = getFieldElement(owner, name, desc);
			// When the assigned element names a class, the bean takes it instead of the field's
			// declared type.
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
		// A miss builds a new FieldElementObj on every access and records it nowhere.
		return f != null ? f : new FieldElementObj(desc, name);
	}

	public void visitMethodInsn(final int opcode, final String owner,
			final String methodName, final String desc) {
		// Arguments come off the stack last first: for put(k, v), v is popped into args[1] before
		// k goes into args[0].
		Type[] argTypes = Type.getArgumentTypes(desc);
		XmlElementObject[] args = new XmlElementObject[argTypes.length];
		for (int i = args.length - 1; i >= 0; i--) {
			args[i] = (XmlElementObject) stack.pop();
		}
		XmlElementObject result = null;
		if (opcode == INVOKESTATIC) {
			// Boxing such as the Integer.valueOf(3) of autoboxing yields its argument, so the
			// boxed constant stays a constant.
			if (methodName.equals("valueOf") && owner.startsWith("java/lang/") && args.length == 1) {
				result = args[0];
			} else {
				// Every other static call must target a JacnPlugin class, and it is recorded, not
				// run.
				Class plugin = loadClass(owner.replace('/', '.'));
				if (!JacnPlugin.class.isAssignableFrom(plugin)) {
					notValid("visitMethodInsn " + owner + "." + methodName);
				}
				// a field goes in as its bean name, a constant as its text
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					values[i] = args[i].isField() ? args[i].name : args[i].e.getText();
				}
				addPluginCall(plugin, methodName, values);
			}
		} else if (methodName.equals("<init>")) {
			stack.pop(); // the receiver; its twin from DUP stays on the stack
			// A single-argument java.lang constructor swaps the remaining twin for its argument;
			// with no arguments the twin stays as the new bean, and any other argument list is
			// refused.
			if (args.length == 1 && owner.startsWith("java/lang/")) {
				// new Integer(3), new String("x"): the constant itself
				stack.pop();
				stack.push(args[0]);
			} else if (args.length > 0) {
				notValid("constructor with arguments: " + owner);
			}
		} else {
			// The receiver lies under the arguments, so it is popped after them.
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
				// Anything else, such as a getter or a two-argument method on a bean, is refused.
				notValid("visitMethodInsn " + owner + "." + methodName);
			}
		}
		// A non-void call not modelled above pushes a NullObject, keeping the stack in step with
		// the POP or store javac emits after it; the boolean from List.add, for example, is popped
		// at once.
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
		// The string argument names the bean and the type is Object, so setting the result yields
		// a reference property.
		if (name.equals("refBean")) {
			return new FieldElementObj("Ljava/lang/Object;", args[0].toString());
		} else if (name.equals("bindValue")) {
			// The expression text itself becomes the value.
			return args[0];
		} else if (name.equals("lazyInit")) {
			((FieldElementObj) args[0]).lazyInit();
		} else if (name.equals("autoWireByName")) {
			((FieldElementObj) args[0]).autoWireByName();
		} else if (name.equals("autoWireByType")) {
			((FieldElementObj) args[0]).autoWireByType();
		} else if (name.equals("enableTx")) {
			// Arguments are the bean, the transaction manager, the attributes as a props value,
			// then the interface, pre-interceptor and post-interceptor arrays; anything but an
			// array there counts as absent.
			FieldElementObj target = (FieldElementObj) args[0];
			// A bean already proxied by weaveAspects gets a TxInterceptor added to its chain, so
			// the weave and the transaction share one proxy.
			if (target instanceof ProxyFactoryField) {
				TxInterceptor interceptor = new TxInterceptor(target.name);
				interceptor.addTxManager(args[1]);
				interceptor.addTxAttributes((PropertiesObject) args[2]);
				springConfig.synthesizedfldElems.put(interceptor.name, interceptor);
				((ProxyFactoryField) target).addInterceptor(interceptor);
			} else {
				// Otherwise the bean is wrapped in a TxProxyObject that takes over its place among
				// the fields.
				TxProxyObject proxy = TxProxyObject.txProxy(target);
				replaceByProxy(target, proxy);
				proxy.addTxManager(args[1]);
				proxy.addTxAttributes((PropertiesObject) args[2]);
				proxy.addProxyInterfaces(array(args[3]));
				proxy.addPreInterceptors(array(args[4]));
				proxy.addPostInterceptors(array(args[5]));
			}
		} else if (name.equals("weaveAspects")) {
			// Arguments are the advice bean, the array of target beans, the method names, and an
			// array of further interceptors.
			FieldElementObj advice = (FieldElementObj) args[0];
			if (args[2] instanceof ArrayObject) {
				// A name array wraps the advice in a name-matching pointcut advisor, added as a
				// synthesized bean.
				advice = new NameMatchMethodPointcutAdvisorField(advice.name, (ArrayObject) args[2]);
				springConfig.synthesizedfldElems.put(advice.name, advice);
			}
			// Each target must be a field of this config; one already proxied by an earlier weave
			// is reused, so it collects every interceptor woven onto it.
			for (Iterator iter = beanNames(args[1]).iterator(); iter.hasNext();) {
				FieldElementObj bean = (FieldElementObj) springConfig.fldElems.get(iter.next());
				if (!(bean instanceof ProxyFactoryField)) {
					ProxyFactoryField proxy = ProxyFactoryField.proxy(bean);
					replaceByProxy(bean, proxy);
					proxy.addProxyInterfaces(null);
					bean = proxy;
				}
				((ProxyFactoryField) bean).addInterceptor(advice);
				((ProxyFactoryField) bean).addInterceptor(array(args[3]));
			}
		} else if (name.equals("setWebScopeSession") || name.equals("setWebScopeRequest")) {
			// Each bean in the array is recorded by its name with this scope.
			String scope = name.equals("setWebScopeSession") ? "session" : "request";
			for (Iterator iter = beanNames(args[0]).iterator(); iter.hasNext();) {
				springConfig.getBeanScopeMap().put(iter.next(), scope);
			}
		} else if (name.equals("loadPlaceholderProperties")) {
			// Each array element's text becomes a deferred JacnBase.loadProperties call, so it
			// happens only in callPlugins.
			for (Iterator iter = args[0].e.getChildren().iterator(); iter.hasNext();) {
				addPluginCall(JacnBase.class, "loadProperties", new Object[] { ((Element) iter.next()).getText() });
			}
		} else {
			notValid("visitMethodInsn " + name);
		}
		// Only refBean and bindValue yield a value; for the rest, visitMethodInsn pushes a
		// NullObject if the method is non-void.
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
			// A JDOM element can have only one parent, so the first use takes the original and an
			// already placed element, such as a local set on a second bean, is cloned.
			p.addContent(value.e.getParent() == null ? value.e : (Element) value.e.clone());
			bean.addContent(p);
		}
	}

	/** the proxy takes the target's name among the fields; the renamed target is synthesized */
	private void replaceByProxy(FieldElementObj target, ProxyFactoryField proxy) {
		springConfig.fldElems.put(proxy.name, proxy);
		springConfig.synthesizedfldElems.put(target.name, target);
	}

	/**
	 * Null or any other non-array value means no array.
	 */
	private static ArrayObject array(XmlElementObject value) {
		return value instanceof ArrayObject ? (ArrayObject) value : null;
	}

	/** the names of the beans in an array of fields */
	private static List beanNames(XmlElementObject array) {
		List names = new ArrayList();
		// Reads each child's bean attribute, so each element must be a field reference.
		for (Iterator iter = array.e.getChildren().iterator(); iter.hasNext();) {
			names.add(((Element) iter.next()).getAttributeValue("bean"));
		}
		return names;
	}

	/**
	 * Finds the plugin's static method name + "Impl", or name, that takes the document's root
	 * element before the call's arguments.
	 */
	private void addPluginCall(Class plugin, String name, Object[] values) {
		// Takes the first match in getMethods order and checks only the count and the leading
		// Element, so a call foo(x) matches fooImpl(Element, String) or foo(Element, String).
		Method[] methods = plugin.getMethods();
		for (int i = 0; i < methods.length; i++) {
			Class[] params = methods[i].getParameterTypes();
			if ((methods[i].getName().equals(name + "Impl") || methods[i].getName().equals(name))
					&& params.length == values.length + 1 && params[0] == Element.class) {
				pluginCalls.add(new Object[] { methods[i], values });
				return;
			}
		}
		// No match refuses the call during conversion, before any plugin runs.
		notValid("visitMethodInsn " + plugin.getName() + "." + name);
	}

	/** runs the plugin calls on the generated document once its beans are in it */
	void callPlugins(Element root) {
		// Runs in recorded order with root put before each call's values; a failure is rethrown
		// naming the method.
		for (Iterator iter = pluginCalls.iterator(); iter.hasNext();) {
			Object[] call = (Object[]) iter.next();
			Object[] values = (Object[]) call[1];
			Object[] params = new Object[values.length + 1];
			params[0] = root;
			System.arraycopy(values, 0, params, 1, values.length);
			try {
				((Method) call[0]).invoke(null, params);
			} catch (Exception e) {
				throw new RuntimeException("plugin call failed: " + call[0], e);
			}
		}
	}

	private static int intValue(Object length) {
		// Works only on a value whose o is a Number; anything else fails with a
		// ClassCastException.
		return ((Number) ((XmlElementObject) length).o).intValue();
	}

	private Class loadClass(String className) {
		try {
			// initialize false keeps the class's static initializers from running during
			// conversion.
			return Class.forName(className, false, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public void visitJumpInsn(final int opcode, final Label label) {
		// Every branch, including those of if, loops and ternaries, is refused.
		notValid("visitJumpInsn " + OPCODES[opcode]);
	}

	/**
	 * Labels matter only to branches, which are refused, so they are ignored.
	 */
	public void visitLabel(final Label label) {
	}

	public void visitLdcInsn(final Object cst) {
		// Strings, numbers beyond the short forms and class literals all arrive here and become
		// constants.
		stack.push(new ConstObject(cst));
	}

	public void visitIincInsn(int varIndex, int increment) {
		// Even i++ on a local is refused, since slots hold symbolic values, not numbers.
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

	/**
	 * Debug and sizing information has no effect on the beans.
	 */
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
		// Every refusal carries this prefix, which callers and tests match on.
		throw new RuntimeException("instruction not supported: " + msg);
	}

}
