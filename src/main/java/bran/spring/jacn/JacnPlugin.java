/*
 * Marker interface with no declared methods.
 */
package bran.spring.jacn;

public interface JacnPlugin {


}
