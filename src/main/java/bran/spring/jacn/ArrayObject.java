/*
 * Collects values into a Spring "list" element. It also keeps a running count that starts from the
 * dimension given to the constructor.
 */
package bran.spring.jacn;

import org.jdom.Element;

class ArrayObject extends XmlElementObject {
    int arrayLength;

    ArrayObject(Object cst, int dimension) {
        super(cst);
        e = new org.jdom.Element("list");
        arrayLength = dimension;
    }
    
    public int getArrayLength() {
    	return arrayLength;
    }
      
    void addValue(XmlElementObject value) {
    	// The count adds to the starting dimension. With new ArrayObject(x, 3) and two addValue
    	// calls, getArrayLength returns 5.
    	arrayLength++;
     
    	// A field value is added as a ref to a bean of that name, not as its own element.
    	if (value.isField()) {
    		e.addContent(JacnMethodVisitor.newRefBean(value.name));
    	}else {
    		e.addContent(value.e);
    	}
    }
}
