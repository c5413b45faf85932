/*
 * Wraps a constant value as an element object under a generated temporary name.
 */
package bran.spring.jacn;

class ThisVar extends XmlElementObject {
	
	ThisVar(Object cst) {
		super(cst);
	}

}
