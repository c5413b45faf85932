/*
 * Collects Spring bean definitions from a compiled configuration class through ASM callbacks.
 * visitField records each eligible field as a FieldElementObj with a scope entry, and visitMethod
 * hands the init, destroy and wire methods to their own method visitors. buildDoc later gathers
 * the recorded elements under a single beans root. The class must be fully visited before getXml,
 * getDOM or getXmlDoc is called, because each of them calls buildDoc, which builds the document
 * only once and then keeps it.
 */
package bran.spring.jacn;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.util.AbstractVisitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.DOMOutputter;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class JacnClassVisitor extends AbstractVisitor implements ClassVisitor, FieldVisitor, AnnotationVisitor, Opcodes {

	/**
	 * Internal name from visit, in slash form, not dotted.
	 */
	String className;
	String[] interfaces;
	Document xmlDoc;
	/**
	 * Visitor for the wire method, kept so buildDoc can pass it the finished root for its plugins.
	 */
	JacnMethodVisitor mv;
	// store fields declared in the visited class
	HashMap fldElems = new HashMap(); //<String name, FieldElementObj>
	// store fields that are generated artificially
	HashMap synthesizedfldElems = new HashMap(); //<String name, FieldElementObj>
	HashMap methodLocalVars = new HashMap(); //<String name, FieldElementObj>
	/**
	 * Makes buildDoc run once, so later getters return the same document and elements are not
	 * detached twice.
	 */
	private boolean builtAlready = false;
	/**
	 * Bean name to "none" or "application", filled by visitField and extended by synchScope for
	 * proxy targets.
	 */
	Map beanScopeMap = new HashMap();
	/**
	 * Suffix that ProxyFactoryField appends to a proxied target's id, and that synchScope strips
	 * to find the proxy name.
	 */
	public static String PROXY_TARGET_APPENDIX = "__target";

	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {


		this.className = name;
		this.interfaces = interfaces;
	}

	public void visitSource(String source, String debug) {
	}

	public void visitOuterClass(String owner, String name, String desc) {
	}

	/**
	 * Returning this lets ASM walk annotation contents into the no-op methods below, so
	 * annotations are read and dropped.
	 */
	public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
		return this;
	}

	public void visitAttribute(Attribute attr) {
	}

	public void visitInnerClass(String name, String outerName,
			String innerName, int access) {
	}

	public FieldVisitor visitField(int access, String name, String desc,
			String signature, Object value) {
		String type = ConvertUtil.getType(desc);
		Class c = null;

		try {
			// The type is loaded without being initialized, and a failed lookup aborts the whole
			// visit, so every field type must be loadable here.
			c = Class.forName(type, false, this.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e.getMessage());
		}

		// Synthetic static fields are never recorded; those of type Class return null so ASM skips
		// them, and the others still return this.
		if ((access & ACC_SYNTHETIC) != 0 && (access & ACC_STATIC) != 0) {
			if (type.equals("java.lang.Class")) {
				return null;
			}
		}

		else if (!IJacnConfigFile.class.isAssignableFrom(c) && !name.startsWith("_")) {

			// Fields whose type is an IJacnConfigFile, or whose name starts with an underscore,
			// reach here only when they are not skipped.
			FieldElementObj fe = new FieldElementObj(desc, name);
			// static fields become singletons, instance fields do not
			if ((access & ACC_STATIC) == 0) {
				fe.setSingleton(false);
				this.getBeanScopeMap().put(name, "none");
			}

			else {
				fe.setSingleton(true);
				this.getBeanScopeMap().put(name, "application");
			}
			fldElems.put(name, fe);
		}

		return this;

	}

	/**
	 * Strips the first and last characters when the name starts with L, for example
	 * "Ljava/lang/String;" gives "java.lang.String", while "a/B" simply gives "a.B".
	 */
	public static String dot(String slashName) {
		if (slashName.startsWith("L")) {
			slashName = slashName.substring(1, slashName.length() - 1);
		}
		return slashName.replace('/', '.');
	}

	/**
	 * Only init, destroy and wire get a visitor; every other method returns null, so ASM does not
	 * visit its body.
	 */
	public MethodVisitor visitMethod(int access, String methName, String desc,
			String signature, String[] exceptions) {


		if(methName.equals("init"))
		{
			return new InitMethodVisitor(this,methName,access,desc);
		}

		if(methName.equals("destroy"))
		{
			return new DestroyMethodVisitor(this,methName,access,desc);
		}



		if(methName.equals("wire"))
		{
			// A later wire method replaces the one kept in mv.
			return mv = new JacnMethodVisitor(this,methName,access,desc);
		}


		if (methName.equals("<init>")) //constructor
		{
			return null;
		}



		if ((access & ACC_SYNTHETIC) != 0 && (access & ACC_STATIC) != 0) //synthetic static method
		{
			return null;
		}


		return null;
	}



	public void visitEnd() {
	}

	public void visit(String name, Object value) {
	}

	public void visitEnum(String name, String desc, String value) {
	}

	public AnnotationVisitor visitAnnotation(String name, String desc) {
		return this;
	}

	public AnnotationVisitor visitArray(String name) {
		return this;
	}

	/**
	 * Pretty-prints the document to bytes and decodes them as UTF-8; an IOException is printed and
	 * yields an empty string.
	 */
	public static String toXml(Document doc) {
		XMLOutputter xo = new XMLOutputter();
		Format f = Format.getPrettyFormat();
		xo.setFormat(f);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			xo.output(doc, bos);
			return new String(bos.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Declared fields come first, then synthesized ones. Each element is detached from its old
	 * parent because a JDOM element can have only one parent. The plugins run before postProcess
	 * so that ids in content they add are stripped too.
	 */
	void buildDoc()
	{
		if(!builtAlready)
		{
			xmlDoc = new Document(new Element("beans"));
			xmlDoc.setDocType(new DocType("beans", "-//SPRING//DTD BEAN//EN", "http://www.springframework.org/dtd/spring-beans.dtd"));
			Collection values = fldElems.values();
			Iterator iter = values.iterator();
			while (iter.hasNext()) {
				FieldElementObj f = (FieldElementObj) iter.next();
				if (!f.name.startsWith("class$")) {//skip compiler-generated class$ fields used for class literals
					Element fe = (Element) f.e.detach();
					// A field whose element is still a bare list becomes a bean of the field's
					// class.
					if (fe.getName().equals("list")) {
						fe.setName("bean");
						fe.setAttribute("class", f.getClassName());
					}
					xmlDoc.getRootElement().addContent(fe);
					// Run after each bean is added, so a proxy target inherits its proxy's scope.
					synchScope(f);
				}
			}

			values = synthesizedfldElems.values();
			iter = values.iterator();
			while (iter.hasNext()) {
				FieldElementObj f = (FieldElementObj) iter.next();
				if (!f.name.startsWith("class$")) {//skip compiler-generated class$ fields used for class literals
					Element fe = (Element) f.e.detach();
					if (fe.getName().equals("list")) {
						fe.setName("bean");
						fe.setAttribute("class", f.getClassName());
					}
					xmlDoc.getRootElement().addContent(fe);
					synchScope(f);
				}
			}

			// With no wire method visited, no plugins run.
			if (mv != null) {
				mv.callPlugins(xmlDoc.getRootElement());
			}
			postProcess();
		}

		builtAlready = true;

	}

	//Make beanScopeMap synchronized with beans in application context
	public void synchScope(FieldElementObj f)
	{
		String bname = f.getName();
		// For "dao__target", proxyName is "dao" and that scope is copied; if "dao" has no entry,
		// null is stored.
		if(bname.endsWith(PROXY_TARGET_APPENDIX))
		{
			String proxyName = bname.substring(0,bname.length()-PROXY_TARGET_APPENDIX.length());
			beanScopeMap.put(bname, beanScopeMap.get(proxyName));
		}

	}

	// remove id attributes from all elements nested inside the top-level beans
	private void postProcess() {
		// Only elements below each top-level bean are walked, so the top-level ids remain.
		List es = xmlDoc.getRootElement().getChildren();
		Iterator iter = es.iterator();
		while (iter.hasNext()) {
			Element e = (Element) iter.next();
			List kids = e.getChildren();
			Iterator iterator = kids.iterator();
			while (iterator.hasNext()) {
				Element k = (Element) iterator.next();
				removeIdRecursive(k);
			}
		}
	}

	/**
	 * Depth-first, so ids are removed at every nesting level.
	 */
	private void removeIdRecursive(Element e) {
		e.removeAttribute("id");
		List es = e.getChildren();
		Iterator iter = es.iterator();
		while (iter.hasNext()) {
			Element ee = (Element) iter.next();
			removeIdRecursive(ee);
		}
	}

	public org.w3c.dom.Document getDOM() throws JDOMException {
		buildDoc();
		DOMOutputter dommer = new DOMOutputter();
		return dommer.output(xmlDoc);
	}

	public String getXml() {
		buildDoc();
		return toXml(xmlDoc);
	}

	public Document getXmlDoc() {
		buildDoc();
		return xmlDoc;
	}

	public Map getBeanScopeMap()
	{
		return beanScopeMap;
	}
}
