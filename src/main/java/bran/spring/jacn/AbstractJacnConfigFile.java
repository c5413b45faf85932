/*
 * Gives generated configuration classes a base type where every hook has an empty body or returns
 * null. A subclass produced by ConvertUtil.xml2JacnClass therefore compiles against these calls,
 * but they do nothing when run here.
 */
package bran.spring.jacn;

import java.util.Properties;

import org.springframework.transaction.PlatformTransactionManager;

public abstract class AbstractJacnConfigFile implements IJacnConfigFile {
	// looks up a bean that is not declared in the generated code itself
	protected  Object refBean(String string) {
		return null;
	}
	public void destroy() throws Exception {}
	public void init() throws Exception {}
	public void enableTx(Object target, PlatformTransactionManager txMan, Properties txAttributeProps, Class[] interfaces, Object[] preInterceptors, Object[] postInterceptors) {}
	public void lazyInit(Object bean) {}
	/**
	 * These helpers are final, so a generated subclass cannot override them. The autoWireByName
	 * and autoWireByType lines that xml2Jacn writes into wire() have no effect here.
	 */
	protected final void autoWireByType(Object bean) {}
	protected final void autoWireByName(Object bean) {}
	protected final void loadPlaceholderProperties(String[] props) {}
	protected final void setWebScopeSession(Object[] beans) {}
	protected final void setWebScopeRequest(Object[] beans) {}
	protected final Object bindValue(String expr) { return null; }
	protected final void weaveAspects(Object aspect, Object[] cut, String[] linePointcut, Object[] cutcut) {}
}
