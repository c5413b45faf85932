/*
 * Wraps a constant as a Spring "value" element whose text is the constant's string form.
 */
package bran.spring.jacn;

import org.jdom.Attribute;
import org.jdom.Element;

class ConstObject extends XmlElementObject {
    String stringValue;

    ConstObject(Object cst) {
        super(cst);
        e = new Element("value");
        stringValue = cst.toString();
        
        // A type descriptor such as "Ljava/util/List;" is stored as "java.util.List". Strings
        // without a slash after the first character stay as they are.
        if (stringValue.startsWith("L") && stringValue.endsWith(";") && stringValue.indexOf("/") > 0) {
        	stringValue = ConvertUtil.desc2reg(stringValue);
        }
        // Only the test is trimmed, so text like " #{x} " is marked as a String but keeps its
        // spaces.
        if (stringValue.trim().startsWith("#{") && stringValue.trim().endsWith("}")) {
        	e.getAttributes().add(new Attribute("type", "java.lang.String"));
        }
        e.setText(stringValue);
    }

    public String toString() {
        return stringValue;
    }

}
