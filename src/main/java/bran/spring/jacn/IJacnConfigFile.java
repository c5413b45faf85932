/*
 * Lifecycle contract: wire, init and destroy callbacks, each allowed to throw any exception.
 */
package bran.spring.jacn;

public interface IJacnConfigFile {

	void wire() throws Exception;

	void init() throws Exception;

	void destroy() throws Exception;

}
