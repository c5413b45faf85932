package bran.spring.jacn;

import bran.spring.jacn.faces.FlowManager;

import java.beans.PropertyChangeEvent;
import java.util.Map;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.faces.context.FacesContext;
import javax.faces.el.ReferenceSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;

/**
 * Bean factory that keeps beans in the jacn scope named for them instead of only Spring's own
 * singleton or prototype handling.
 */
public class SpringFacesBeanFactory extends DefaultListableBeanFactory {
	private static final Log log = LogFactory.getLog(SpringFacesBeanFactory.class);
    JacnWebApplicationContext wctx;
    
	public SpringFacesBeanFactory(JacnWebApplicationContext jwc, BeanFactory parentFactory) {
		super(parentFactory);
		wctx = jwc;
	}
	
	/**
	 * Looks the bean up in its jacn scope (application, session, request or the current flow)
	 * and creates it there if it is not present yet.
	 */
	final protected Object createBean(String name, RootBeanDefinition mergedBeanDefinition, Object[] args)
	throws BeansException {
		if(log.isDebugEnabled()) log.debug(name);
		FacesContext context = FacesContext.getCurrentInstance();
		// Outside a faces request there is no scope map to look in, so creation falls back to
		// plain Spring behaviour.
		if(context == null) {/*no FacesContext: use default createBean()*/
			if(log.isDebugEnabled()) log.debug("no facescontext found. use default createbean()");
			return super.createBean(name, mergedBeanDefinition, args);
		}
		// The current flow id is kept as a view root attribute under "_flowid_"; a null id means
		// no flow is active.
		Map viewAttrs = context.getViewRoot().getAttributes();
		String flowid = (String)viewAttrs.get(FlowManager.FLOW_ID);
		
		Object o = null;
		// Only beans known to the jacn context may be created here; anything else fails with
		// NoSuchBeanDefinitionException.
		if(!wctx.containsBean(name)) {
			throw new NoSuchBeanDefinitionException(name, "see Jacn config files");
		}
		/*get the bean's scope from the jacn map*/
		String scope = wctx.getScope(name);
		if(log.isDebugEnabled()) log.debug("scope of "+name+": \""+scope+"\"");
		if(scope != null) {
			if(scope.equals("application")) {
				o = context.getExternalContext().getApplicationMap().get(name);
				if(log.isDebugEnabled()) log.debug(o == null ? "not exists in scope; creaing new..." : "already in scope");
				// The lookup and the put are not atomic, so two concurrent requests can each
				// create an application-scoped bean and the later put wins.
				if(o == null) {/*not exists; first time; then go ahead create it*/
					o = super.createBean(name, mergedBeanDefinition, args);
					context.getExternalContext().getApplicationMap().put(name, o);
				}
			} else if(scope.equals("session")) {
					o = context.getExternalContext().getSessionMap().get(name);
					if(log.isDebugEnabled()) log.debug(o == null ? "not exists in scope; creaing new..." : "already in scope");
					if(o == null) {/*not exists; first time; then go ahead create it*/
						o = super.createBean(name, mergedBeanDefinition, args);
						context.getExternalContext().getSessionMap().put(name, o);
					}
			} else if(scope.equals("request")) {
					o = context.getExternalContext().getRequestMap().get(name);
					if(log.isDebugEnabled()) log.debug((o == null ? "not exists in scope; creaing new..." : "already in scope"));
					if(o == null) {/*first time; then go ahead create it*/
						o = super.createBean(name, mergedBeanDefinition, args);
						context.getExternalContext().getRequestMap().put(name, o);
					}
			} else if(flowid != null) {
					/*put in current flow map scope*/
					Class clz = mergedBeanDefinition.getBeanClass();
					// The flow manager cannot be cached in its own flow; creating it with an id
					// still set means the id is stale, so it is cleared from the view and the
					// request before creation.
					if(clz == FlowManager.class) {
						/*the flow manager itself is being created while a flow id is set: clear the stale id*/
						viewAttrs.remove(FlowManager.FLOW_ID);
						context.getExternalContext().getRequestMap().remove(FlowManager.FLOW_ID);
						log.warn("flow manager is null while the current session has id: "+flowid);
						log.warn("clear any id");
						o = super.createBean(name, mergedBeanDefinition, args);
					} else {
						if(log.isDebugEnabled()) log.debug("\"none\" scoped; in flow-id ");
						FlowManager fm = FlowManager.getCurrentInstance(context);	
						// The flow manager acts as a per-flow cache: a hit is returned as is, a
						// miss is created once and stored for later lookups in the same flow.
						o = fm.getBean(name);
						if(o == null) {
							if(log.isDebugEnabled()) log.debug("not in flow cache. create new");
							o = super.createBean(name, mergedBeanDefinition, args);
							fm.setBean(name, o);
						} else {
							if(log.isDebugEnabled()) log.debug("retrieved from flow cache. ");
						}
					}
			} else {
					if(log.isDebugEnabled()) log.debug("\"none\" scoped; not in flow-id. call super.createBean ");
					o = super.createBean(name, mergedBeanDefinition, args);
			}
		} else {
			if(log.isDebugEnabled()) log.debug("non scope information. default to super.createBean().");
			o = super.createBean(name, mergedBeanDefinition, args);			
		}
		return o;
	}

	/** 
	 * This is a trick to let the Spring framework invoke jsf el expressions on initialization of a property.
	 * standard spring bean does not do this in normal circumstances. 
	 */
	final protected Object doTypeConversionIfNecessary(Object value, Class targetType) throws TypeMismatchException {
		if(log.isDebugEnabled()) log.debug("doTypeConversionIfNecessary: "+value);
		// Only a trimmed string of the form "#{...}", in a faces request, is evaluated as an EL
		// expression; every other value goes through normal Spring conversion.
		if(value != null && value instanceof String && FacesContext.getCurrentInstance() != null) {
			String sv = ((String)value).trim();
			if(sv.startsWith("#{") && sv.endsWith("}")) {
				try {
					ApplicationFactory factory = (ApplicationFactory)
						FactoryFinder.getFactory("javax.faces.application.ApplicationFactory");
					if(factory == null) return super.doTypeConversionIfNecessary(value, targetType);
					Application facesApplication = factory.getApplication();
					if(facesApplication != null) {
						if(log.isDebugEnabled()) log.debug("return value from facescontext value binding");
						// The untrimmed string is passed to the value binding, and the result is
						// returned without conversion to targetType.
						return facesApplication.createValueBinding((String)value).getValue(FacesContext.getCurrentInstance());
					} else {
						// With no faces application the expression string itself falls through to
						// normal conversion.
						log.debug("could not find faces application");
					}
				} catch (ReferenceSyntaxException ex) {
					// An unparsable expression is reported as a type mismatch so callers see the
					// usual Spring conversion failure.
					throw new TypeMismatchException(
							new PropertyChangeEvent("unknown", null, null, value), targetType, ex);
				}
			}
		}
		return super.doTypeConversionIfNecessary(value, targetType);
	}
	
}
