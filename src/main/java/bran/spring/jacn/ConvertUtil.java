/*
 * Converts between Spring bean XML and Java "jacn" configuration classes. The jacn2Xml, jacn2Dom
 * and jacn2JDom entry points read compiled class bytes with ASM's ClassReader and hand them to a
 * JacnClassVisitor, which builds a JDOM document. The Class overloads locate the .class resource
 * on the classpath. In the other direction, xml2Jacn parses a beans file into three Java source
 * fragments: imports, field declarations and wiring statements. xml2JacnClass then wraps these
 * fragments in a JacnContext subclass of AbstractJacnConfigFile. The small builders make bean,
 * property, value and ref elements, and merge2Left folds one element into another.
 */
package bran.spring.jacn;

import org.objectweb.asm.ClassReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.DOMOutputter;
import org.jdom.xpath.XPath;
import org.springframework.core.io.ClassPathResource;
import org.springframework.transaction.interceptor.TransactionProxyFactoryBean;

public class ConvertUtil {

	/**
	 * The leading "L" and trailing ";" are stripped independently, then slashes become dots:
	 * "Ljava/util/List;" gives "java.util.List".
	 */
	public static String desc2reg(String desc) {
        if (desc.startsWith("L")) {
            desc = desc.substring(1);
        }
        if (desc.endsWith(";")) {
            desc = desc.substring(0, desc.length() - 1);
        }
        return desc.replace('/', '.');
	}

	/**
	 * Returns an unattached "bean" element with an id attribute followed by a class attribute.
	 */
	public static org.jdom.Element newBeanDef(String className, String id) {
	    org.jdom.Element e = new Element("bean");
        e.getAttributes().add(new Attribute("id", id));
	    e.getAttributes().add(new Attribute("class", className));
	    return e;
	}

	/**
	 * Builds a property element holding one value child, e.g. name="port" with text "80".
	 */
	static org.jdom.Element newValueProp(String propName, String value) {
	    org.jdom.Element r = newPropElement(propName);
	    r.getChildren().add(newValueElement(value));
	    return r;
	}

	static org.jdom.Element newValueElement(String value) {
	    org.jdom.Element e = new org.jdom.Element("value");
        e.setText(value);
	    return e;
	}

	/**
	 * Builds a property element holding one ref child that points at the given bean id.
	 */
	static org.jdom.Element newPropRefNode(String propName, String beanId) {
	    org.jdom.Element r = newPropElement(propName);
	    r.getChildren().add(newRefBean(beanId));
	    return r;
	}

	static org.jdom.Element newPropElement(String propName) {
	    org.jdom.Element r = new org.jdom.Element("property");
	    r.getAttributes().add(new Attribute("name", propName));
	    return r;
	}

	static org.jdom.Element newRefBean(String beanId) {
	    org.jdom.Element e = new org.jdom.Element("ref");
	    e.getAttributes().add(new Attribute("bean", beanId));
	    return e;
	}

	/**
	 * Requires a "set" prefix and an uppercase fourth character, or a RuntimeException is thrown.
	 * If the fifth character is also uppercase, the rest keeps its case: "setURL" gives "URL".
	 * Otherwise the first letter is lowered: "setName" gives "name", and "setX" gives "x".
	 */
	public static String getPropFromMethodName(String setterName) {
	    if (setterName.startsWith("set") && setterName.length() > 3
	            && (Character.isUpperCase(setterName.charAt(3)))) {
	        String rest = "";
	        if (setterName.length() > 4) {
	            rest = setterName.substring(4);
	        }
	        if (rest.length() > 0 && Character.isUpperCase(rest.charAt(0))) {
	            return setterName.substring(3);
	        } else {
	            char c = setterName.substring(3, 4).charAt(0);
	            c = Character.toLowerCase(c);
	            return c+rest;
	        }
	    }
	    throw new RuntimeException("bad method name for extracting property");
	}

	/**
	 * @param desc
	 *            the class desc
	 * @return if we are a primitive desc, then return the primitive type, if we are a class return
	 *         the full class name
	 */
	static String getDescType(String desc) {
	    // Each one-letter JVM descriptor maps to its primitive name. Any other string falls
	    // through to getType.
	    if (desc.equals("Z")) {
	        return "boolean";
	    }
	    if (desc.equals("B")) {
	        return "byte";
	    }
	    if (desc.equals("C")) {
	        return "char";
	    }
	    if (desc.equals("D")) {
	        return "double";
	    }
	    if (desc.equals("F")) {
	        return "float";
	    }
	    if (desc.equals("I")) {
	        return "int";
	    }
	    if (desc.equals("J")) {
	        return "long";
	    }
	    if (desc.equals("S")) {
	        return "short";
	    }
	    if (desc.equals("V")) {
	        return "void";
	    }

	    // not primitive
	    return getType(desc);
	}

	/**
	 * @param internalName
	 * @return return the class name from the class desc
	 */
	static String getType(String internalName) {
	    // Only one leading "[" is removed, so "[Ljava/lang/String;" yields the element type name
	    // "java.lang.String".
	    if (internalName.startsWith("[")) {
	        internalName = internalName.substring(1);
	    }
	    // The "L" is dropped only when the name ended with ";". A plain internal name such as
	    // "java/util/List" just has its slashes turned into dots.
	    if (internalName.endsWith(";")) {
	        internalName = internalName.substring(0, internalName.length() - 1);

	        if (internalName.startsWith("L")) {
	            internalName = internalName.substring(1);
	        }
	    }

	    return internalName.replace('/', '.');
	}

	
	public static String jacn2Xml(InputStream is) throws IOException {
	    Document doc = getJdomDoc(is);
	    return JacnClassVisitor.toXml(doc);
	}

    public static Document getJdomDoc(InputStream is) throws IOException {
        ClassReader classReader = new ClassReader(is);
	    JacnClassVisitor visitor = new JacnClassVisitor();
	    classReader.accept(visitor, false);
	    // The caller's stream is closed here once the visitor has run, so it cannot be read again.
	    is.close();
	    return visitor.getXmlDoc();
    }
    public static String jacn2Xml(Class cls) throws IOException {
        	// The class name becomes a resource path: "a.b.C" maps to "a/b/C.class", and a nested
        	// "a.b.C$D" maps to "a/b/C$D.class".
        	String classPath = cls.getName().replace('.', '/') + ".class";
        	return jacn2Xml(new ClassPathResource(classPath).getInputStream());
	    }
    
    public static org.w3c.dom.Document jacn2Dom(Class cls) throws IOException, org.jdom.JDOMException {
    	String classPath = cls.getName().replace('.', '/') + ".class";
    	Document doc = getJdomDoc(new ClassPathResource(classPath).getInputStream());
		// Converts the finished JDOM tree into a W3C DOM document.
		DOMOutputter domOutputter = new DOMOutputter();
    	return domOutputter.output(doc);
    }
    public static Document jacn2JDom(Class cls) throws IOException, org.jdom.JDOMException {
    	String classPath = cls.getName().replace('.', '/') + ".class";
    	return getJdomDoc(new ClassPathResource(classPath).getInputStream());
    }
    		
    /**
     * Returns {imports, fields, wiring}. A first pass records every top-level bean id, so the
     * second pass can tell references to top-level beans from other names. Each child of the root
     * must carry an id attribute, or attId is null and the call throws.
     */
    public static String[] xml2Jacn(File xmlDocument) throws JDOMException, IOException {
		 // gather the all the output into this
		StringBuffer fields = new StringBuffer();
		StringBuffer imports = new StringBuffer();
		StringBuffer wire = new StringBuffer();
		List topBeans = new ArrayList();
		Map replacers = new HashMap();
		
		imports.append("import "+ AbstractJacnConfigFile.class.getName()+";\r\n");
		SAXBuilder saxBuilder = new SAXBuilder();
		// External general and parameter entities are turned off, so parsing does not pull in
		// outside entity content.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document jdomDocument = saxBuilder.build(xmlDocument);
		List l = jdomDocument.getRootElement().getChildren();// gather all top level beans
		Iterator iter = l.iterator();
		while(iter.hasNext()) {
			Element bean = (Element)iter.next();
			topBeans.add(bean.getAttributeValue("id"));
		}
		// parse all beans
		Iterator beanIter = l.iterator();
		while (beanIter.hasNext()) {
			wire.append('\n');
			Element bean = (Element) beanIter.next();
			Attribute attId = bean.getAttribute("id");
			String beanId = attId.getValue();
			Attribute attClass = bean.getAttribute("class");
			String clz = null;
			String fullClassName = null;
			
			// A bean class is imported and then shortened to its simple name, so "com.x.Foo" gives
			// "import com.x.Foo;" and the type "Foo". TransactionProxyFactoryBean keeps its full
			// name and is not imported.
			if (attClass != null) {
				clz = attClass.getValue();
				fullClassName = clz;
				if (!TransactionProxyFactoryBean.class.getName().equals(fullClassName)) {
					imports.append("import " + clz +";\n");
					clz = clz.substring(clz.lastIndexOf('.')+1);
				}
			}
			
			Attribute attSingleton = bean.getAttribute("singleton");
			// Beans become static fields unless singleton="false", which leaves the modifier empty
			// and so makes an instance field.
			String singleton = "static";
			if (attSingleton != null) {
				singleton = attSingleton.getValue();
				if ("false".equals(singleton))
					singleton = "";
				else
					singleton = "static";
			}

			// Only lazy-init="true" and autowire values "byName" and "byType" produce calls. Any
			// other value is ignored.
			Attribute attLazy = bean.getAttribute("lazy-init");
			if (attLazy != null) {
				String lazy = attLazy.getValue();
				if ("true".equals(lazy))
					wire.append("		lazyInit("+beanId+");\n");
			}
			Attribute attAutowire = bean.getAttribute("autowire");
			if (attAutowire != null) {
				String auto = attAutowire.getValue();
				if ("byName".equals(auto))
					wire.append("		autoWireByName("+beanId+");\n");
				if ("byType".equals(auto))
					wire.append("		autoWireByType("+beanId+");\n");
			}
			
			// clz keeps the full name only for transaction proxies, so those beans get no field
			// here.
			if (! TransactionProxyFactoryBean.class.getName().equals(clz)) {
				fields.append(singleton+" "+ clz + " "+ beanId + ";\n");
			} 
			
			// init-method and destroy-method attributes only produce "// XXX" marker lines in the
			// output.
			Attribute attInit = bean.getAttribute("init-method");
			if (attInit != null)
				wire.append("// XXX: " + beanId + "." +attInit.getValue()+"(?);\n");
			Attribute attDestroy = bean.getAttribute("destroy-method");
			if (attDestroy != null) 
				wire.append("// XXX : call destroy method\n");
			
			// A proxy needs an "abstract" attribute, and only "false" is handled. The first child
			// of its "target" property decides the case. A ref to a top-level bean makes a field
			// typed with the target's class and records target id to proxy id in replacers. A
			// "local" ref must name a top-level bean, or a RuntimeException is thrown. An inline
			// bean becomes a local variable named var plus its simple class name.
			if (TransactionProxyFactoryBean.class.getName().equals(fullClassName)) {
				Attribute attAb = bean.getAttribute("abstract");
				if (attAb.getValue().equals("false")) {
					Element targetP = (Element) XPath.selectSingleNode(bean, "property[@name='target']");
					Element target = (Element) targetP.getChildren().get(0);
					if ("ref".equals(target.getName())) {
						Attribute attBean = target.getAttribute("bean");
						if (attBean != null) {
							String targetBeanName = attBean.getValue();
							if (topBeans.contains(targetBeanName)) {
								// replace with the tx proxy bean name
								Element te = (Element) XPath.selectSingleNode(jdomDocument, "/beans/bean[@id='"+targetBeanName+"']");
								String className = te.getAttributeValue("class");
								fields.append("	static "+className.substring(className.lastIndexOf('.')+1)+ " "+ beanId+";\n");
								replacers.put(targetBeanName, beanId);
							}
						} else {
							String targetBeanName = target.getAttribute("local").getValue();
							if (! topBeans.contains(targetBeanName))
								throw new RuntimeException("local ref does not exis? "+ targetBeanName);
							String className = getBeanClass(jdomDocument, targetBeanName);
							fields.append("	static "+className.substring(className.lastIndexOf('.')+1)+ " "+ beanId+";\n");
							replacers.put(targetBeanName, beanId);
						}
					} else if ("bean".equals(target.getName())) {
						String className = target.getAttributeValue("class");
						wire.append("		"+className+" var"+className.substring(className.lastIndexOf('.')+1)+" = new "+className+"();\n");
						if (target.getChildren().size() > 0)
							wire.append("// XXX: init the local bean!\n");
					}
					
					wire.append("// XXX: enableTx("+beanId+"....);\n");
					
				}
				// Proxy beans always skip the property loop below, so their other properties are
				// not wired.
				continue;
			}

			// A constructor-arg child only yields a marker line. Every other child is treated as a
			// property whose name attribute and first child element must exist.
			List beanKids = bean.getChildren();
			Iterator iterator = beanKids.iterator();
			while (iterator.hasNext()) {
				Element p = (Element) iterator.next();
				if (p.getName().equals("constructor-arg")) {
					wire.append("// XXX: " + beanId + " = new " + clz + "(...);\n");
					continue;
				}
				Attribute propAttr = p.getAttribute("name");
				String propName = propAttr.getValue();
				List propChildren = p.getChildren();
				Element propChild = (Element) propChildren.get(0);
				if (propChild.getName().equals("ref")) {
					Attribute attBean = propChild.getAttribute("bean");
					if (attBean != null) {
						String refbean = attBean.getValue();
						if (topBeans.contains(refbean)) {
							String className = getBeanClass(jdomDocument, refbean);
							// A field for a factory bean is declared with the factory class, so
							// the argument gets a cast to the capitalized id: ref "dataSource"
							// becomes "(DataSource)dataSource".
							if (className.endsWith("FactoryBean") &&! className.equals(TransactionProxyFactoryBean.class.getName()))  {
								wire.append("		"+beanId + "." + getSetter(propName)+ "((" + guessType(refbean)+")"+  refbean+");\n");
							} else
								wire.append("		"+beanId + "." + getSetter(propName)+ "(" + refbean+");\n");
						} else
							wire.append("		"+beanId + "." + getSetter(propName)+ "((" + guessType(refbean)+  ")refBean(\""+refbean+"\"));\n");
					} else {
						Attribute attLocal = propChild.getAttribute("local");
						String local = attLocal.getValue();
						wire.append("		"+beanId + "." + getSetter(propName)+ "(" + local+ ");\n");
					}
				} else if (propChild.getName().equals("bean")) {
					String localBeanClass = propChild.getAttributeValue("class");
					// An inline bean with no children is constructed in the setter call itself.
					// Otherwise it goes into a local variable named after the property, with a
					// marker where its setup belongs.
					if (propChild.getChildren().size() == 0) {
							wire.append("		"+beanId + "." + getSetter(propName)+ "(new "+ localBeanClass+"());\n");
					} else {
						wire.append("		"+localBeanClass + " " + propName + " = new "+  localBeanClass + "();\n");
						addXXX(wire, "add init code here...");
						wire.append("		"+beanId + "." + getSetter(propName)+ "(" + propName+ ");\n");
					}
				} else if (propChild.getName().equals("value")) {
					// The value text is pasted verbatim as a Java expression, so "42" becomes
					// setX(42).
					String v = propChild.getText();
					wire.append("		"+beanId + "." + getSetter(propName)+ "(" + v+ ");\n");
				} else if (propChild.getName().equals("props")) {
					// Each props block becomes a Properties local named prop_<property>, filled
					// inside an initializer block with quoted keys and values.
					imports.append("import java.util.Properties;\n");
					String propsName = "prop_"+propName;
					wire.append("		Properties " + propsName+ " = new Properties(); {\n");
					List props = propChild.getChildren();
					Iterator propsIter = props.iterator();
					while (propsIter.hasNext()) {
						Element pe = (Element) propsIter.next();
						String key = pe.getAttributeValue("key");
						String value = pe.getText();
						wire.append("			"+propsName + ".put(\""+key+"\", \"" + value+ "\");\n");
					}
					wire.append("		}\n");
					wire.append("		"+beanId + "." + getSetter(propName)+ "(" + propsName+ ");\n");
				} else {
					// Any other child element only produces a marker naming the bean, the property
					// and the element kind.
					addXXX(wire, "set the proper "+beanId+"."+ propName+ " with a "+ propChild.getName());
				}
			}// all props
		}
		
		String fieldsString = fields.toString();
		String wireString = wire.toString();
		
		// Each recorded target id is replaced by its proxy id throughout fields and wiring.
		// replaceAll treats the id as a regular expression and matches it anywhere, including
		// inside longer names.
		Iterator replacerIter = replacers.keySet().iterator();
		while (replacerIter.hasNext()) {
			String tobeReplaced = (String)replacerIter.next();
			String replacer = (String)replacers.get(tobeReplaced);
			fieldsString = fieldsString.replaceAll(tobeReplaced , replacer);
			wireString = wireString.replaceAll(tobeReplaced, replacer);
		}
		
		// After replacement, a target field and its proxy field can become the same line. "static
		// Foo fooTarget;" and "\tstatic Foo foo;" both trim to "static Foo foo;", so only one is
		// kept.
		String[] flds = fieldsString.split("\n");
		List fl = new ArrayList();
		 for (int i = 0; i < flds.length; i++) {
			String f = flds[i].trim();
			if (! fl.contains(f))
				fl.add(f);
		}
		 fields = new StringBuffer();
		 Iterator fieldIter = fl.iterator();
		 while (fieldIter.hasNext()) {
			 String f = (String)fieldIter.next();
			// Trimming removed any leading tab, so each kept line is written with one tab in
			// front.
			if (f.charAt(0) != '\t')
				fields.append('\t').append(f).append('\n');
			else
				fields.append(f).append('\n');
		}
		return new String[] {imports.toString(), fields.toString(), wireString};
	}
	
	/**
	 * The class is written without a package statement. Its fields come before wire(), and its
	 * main method prints the XML produced from the class's own compiled form.
	 */
	public static String xml2JacnClass(File f) throws JDOMException, IOException {
		String[] ss = xml2Jacn(f);
		StringBuffer sb = new StringBuffer();
		sb.append("import java.io.IOException;");
		sb.append('\n').append(ss[0]);
		sb.append('\n').append("public class JacnContext extends AbstractJacnConfigFile {");
		sb.append('\n').append(ss[1]);
		sb.append('\n').append("	public void wire() throws Exception {");
		sb.append('\n').append(ss[2]);
		sb.append('\n').append("	}");
		sb.append('\n').append("	public static void main(String[] args) throws IOException {\r\n" + 
				"		String x = bran.spring.jacn.ConvertUtil.jacn2Xml(JacnContext.class);\r\n" + 
				"		System.out.println(x);\r\n" + 
				"	}\r\n");
		sb.append('\n').append("}");
		return sb.toString();
	}
	
	private static void addXXX(StringBuffer wire, String s) {
		wire.append("// XXX: " + s + "\n");
	}

	/**
	 * The XPath looks only at beans directly under a /beans root. If no bean has that id, te is
	 * null and the call throws.
	 */
	private static String getBeanClass(Document jdomDocument, String targetBeanName) throws JDOMException {
		Element te = (Element) XPath.selectSingleNode(jdomDocument, "/beans/bean[@id='"+ targetBeanName+"']");
		return te.getAttributeValue("class");
	}
	
	/**
	 * Capitalizes the first letter of a bean id to guess its type name: "userDao" gives "UserDao",
	 * and "Foo" is returned unchanged.
	 */
	private static String guessType(String refbean) {
		char fc = refbean.charAt(0);
		if (Character.isLowerCase(fc)) {
			fc = Character.toUpperCase(fc);
			return fc+refbean.substring(1);
		} else {
			return refbean;
		}
	}

	private static String getSetter(String pname) {
		// "name" gives "setName". An empty property name throws here.
		char firstChar = pname.charAt(0);
		firstChar = Character.toUpperCase(firstChar);
		return "set"+firstChar+pname.substring(1);
	}
	
	// merge the right element into the left element
	public static void merge2Left(org.jdom.Element left, org.jdom.Element right) {
		// Each attribute of right except id replaces the same-named attribute on left with a
		// clone. Left's own id is kept.
		List attrs = right.getAttributes(); 
		Iterator iter = attrs.iterator();
		while (iter.hasNext()) {
			Attribute attr = (Attribute)iter.next();
			if (! attr.getName().equals("id")) {
				left.removeAttribute(attr.getName());
				left.setAttribute((Attribute)attr.clone());
			}
		}
		// Clones of right's children are added after left's existing children. Nothing is removed,
		// so matching children appear twice.
		List kids = right.getChildren();
		Iterator kidsIter = kids.iterator();
		while (kidsIter.hasNext()) {
			org.jdom.Element e = (org.jdom.Element) kidsIter.next();
			left.addContent((org.jdom.Element) e.clone());
		}
	}
}
