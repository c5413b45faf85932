/*
 * Reads the bytecode of one config-class method and marks beans with the init method it calls on
 * them. Each GETFIELD or GETSTATIC on a field owned by the config class looks up that field's
 * FieldElementObj in springConfig.fldElems and holds it in operand. The next INVOKEVIRTUAL,
 * INVOKEINTERFACE or INVOKESTATIC writes its method name as that bean's init-method. Every call,
 * whichever opcode it has, then clears operand. For example, `this.dao.open()` compiles to
 * GETFIELD dao followed by INVOKEVIRTUAL open ()V, and the "dao" bean gets init-method="open".
 * Annotation defaults, parameter annotations, iinc, switch and multi-dimensional array
 * instructions make the visit throw.
 */
package bran.spring.jacn;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.util.ASMifierAbstractVisitor;

import java.util.ArrayList;

public class InitMethodVisitor extends ASMifierAbstractVisitor implements
        MethodVisitor, Opcodes {

	String methodName;

	int access;

	/**
	 * Set to the opcode of each field or method instruction, and reset to -1 at each line-number
	 * entry and at visitMaxs.
	 */
	int lastOpcode = -1;

	private JacnClassVisitor springConfig;

	/**
	 * Null until a field of the config class is read and again after each call; a call made
	 * without such a field before it is skipped.
	 */
	private FieldElementObj operand;

	public InitMethodVisitor(JacnClassVisitor cv, String name, int access, String desc) {
		super("init method visitor");
		this.springConfig = cv;
		this.methodName = name;
		this.access = access;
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

	public void visitVarInsn(int opcode, int varIndex) {
	}

	public void visitTypeInsn(int opcode, String desc) {
	}

	// FieldInsn: getstatic 178, putstatic 179, getfield 180, putfield 181
	public void visitFieldInsn(final int opcode, final String owner,
	        final String name, final String desc) {
		// Only reads capture a bean. Writes leave operand as it was, and the JVM has no other
		// field opcodes, so the default case is not reached by valid bytecode.
		switch (opcode) {
		case Opcodes.GETSTATIC:
		case Opcodes.GETFIELD:
			// fields of other classes are ignored
			if (owner.equals(springConfig.className)) {
				// A field read on another owner keeps the earlier operand, so in `this.a` then
				// `Other.b` then `go()` the bean "a" gets go. A config field with no bean entry
				// gives null, and the next call is then skipped.
				operand = getFieldElement(name);
			}
			break;
		case Opcodes.PUTFIELD:
		case Opcodes.PUTSTATIC:
			break;
		default:
			throw new RuntimeException("unexpected case");
		}
		lastOpcode = opcode;
	}

	/**
	 * Values in fldElems are cast to FieldElementObj, so every entry stored there must be one.
	 */
	private FieldElementObj getFieldElement(String name) {
		return (FieldElementObj) springConfig.fldElems.get(name);
	}

	// assign "init-method" field attribute with the method name
	// assumes the last read field to be the object being inited
	public void visitMethodInsn(final int opcode, final String owner,
			final String methodName, final String desc) {
		// verify that the method takes no argument
		Type[] args = Type.getArgumentTypes(desc);
		// The argument check covers every call in the method, not only calls on beans.
		// INVOKESPECIAL is exempt so that `new Foo(1)`, whose `<init>(I)V` takes an argument,
		// passes.
		if (args.length > 0 && opcode != INVOKESPECIAL) {
			throw new RuntimeException("destroy methods must not take arguments");
		}
		// and returns void
		Type returnType = Type.getReturnType(desc);
		// This check covers every opcode. A call such as `list.size()`, which returns int, ends
		// the visit with an exception even if no bean field came before it.
		if (returnType != Type.VOID_TYPE) {
			throw new RuntimeException("destroy methods must return void");
		}

		switch (opcode) {
		case INVOKEINTERFACE:
			if (operand != null)
				operand.setInitMethod(methodName);
			break;
		case Opcodes.INVOKESPECIAL:
			break;
		case Opcodes.INVOKEVIRTUAL:
		case Opcodes.INVOKESTATIC:
			if (operand != null)
				operand.setInitMethod(methodName);
			break;
		default:
			throw new RuntimeException("unexpected case");
		}
		// Clearing here lets one field read feed at most one call. In `dao.open(); helper();` the
		// call to helper is not recorded as an init method.
		operand = null;
		lastOpcode = opcode;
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
	}

	public void visitLocalVariable(String name, String desc, String signature,
	        Label start, Label end, int index) {
	}

	/**
	 * With debug information kept, each new source line starts with lastOpcode back at -1.
	 */
	public void visitLineNumber(int line, Label start) {
		lastOpcode = -1;
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		lastOpcode = -1;
	}

	public void visitEnd() {
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	private void notValid(String msg) {
		throw new RuntimeException("instruction not supported: " + msg);
	}

	ArrayList opStack = new ArrayList();

	public void visitInsn(final int opcode) {
	}

	public void visitIntInsn(final int opcode, final int operand) {
	}

	public void visitJumpInsn(final int opcode, final Label label) {
	}

	public void visitLabel(final Label label) {
	}

	public void visitLdcInsn(final Object cst) {
	}

}
