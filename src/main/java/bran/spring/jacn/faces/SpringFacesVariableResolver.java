package bran.spring.jacn.faces;

import bran.spring.jacn.JacnWebApplicationContext;

import java.util.Map;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.el.EvaluationException;
import javax.faces.el.VariableResolver;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.jsf.FacesContextUtils;

/**
 * Class that resolves variables in both the spring context and the JSF context.
 *
 * If variable is not in the spring context (JacnWebApplicationContext), the chained
 * original variable resolver is used.
 */
public class SpringFacesVariableResolver extends VariableResolver {
    private static final Log log =
            LogFactory.getLog(SpringFacesVariableResolver.class);

    JacnWebApplicationContext wctx = null;

    private VariableResolver originalVariableResolver;

    public SpringFacesVariableResolver(VariableResolver originalVariableResolver) {
        this.originalVariableResolver = originalVariableResolver;
    }

    /**
     * resolve variable in the following order:
     * <ul>
     *   <li/>faces context request map
     *   <li/>flow synchronized attribute
     *   <li/>generic application context
     *   <li/>encapsulated faces context variable resolver objects cached in faces request map,
     *        as named in variable name postfixed by _outjected or _tmp.
     *   <li/>encapsulated variable resolver
     *
     * Any bean resolved is stored in facescontext request map.
     *
     * @param context faces context
     * @param name variable name
     */
    public Object resolveVariable(FacesContext context, String name)
            throws EvaluationException {

        Map reqMap;
        FlowManager fm;
        Object bean;

        if (log.isDebugEnabled()) {
            log.debug(name);
        }
        if (wctx == null) {
            wctx = (JacnWebApplicationContext) FacesContextUtils.getRequiredWebApplicationContext(context);
        }

        // The request map acts as a per-request cache, so later lookups of the same name skip the
        // flow and Spring lookups.
        reqMap = context.getExternalContext().getRequestMap();
        bean = reqMap.get(name);
        if (bean != null) {
            return bean;
        }
        fm = FlowManager.getCurrentInstance(context);
        if (fm != null) {
            // A flow bean found here is cached under its plain name, while a bean inherited from a
            // parent flow is cached under name + "_outjected".
            bean = fm.getBean(name);
        }
        if (bean != null) {
            reqMap.put(name, bean);
            injectImplicitObject(bean, context);
            return bean;
        } else {
            // Spring beans are looked up only after the current flow, so a flow bean hides a
            // Spring bean of the same name.
            if (wctx.containsBean(name)) {
                if (log.isDebugEnabled()) {
                    log.debug("resolve in JacnWebApplicationContext");
                }
                bean = wctx.getBean(name);
                reqMap.put(name, bean);
                injectImplicitObject(bean, context);
                return bean;
            } else {
                String decName = name + "_outjected";
                bean = reqMap.get(decName);
                if (bean != null) {
                    return bean;
                }
                /*
                 * check in flow, recursive up to all parents
                 */
                bean = fm.getBeanRecursive(name);
                if (bean != null) {
                    reqMap.put(decName, bean);
                    injectImplicitObject(bean, context);
                } else {
                    decName = name + "_tmp";
                    bean = reqMap.get(decName);
                    if (bean == null) {
                        if (log.isDebugEnabled()) {
                            log.debug(name + " not in JacnWebApplicationContext. " +
                                    "resolve in originalVariableResolver");
                        }
                        bean = originalVariableResolver.resolveVariable(context, name);
                        /*
                         * cache the unmanaged bean in the request map.
                         */
                        reqMap.put(decName, bean);
                        injectImplicitObject(bean, context);
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("return cached object of unmanaged bean: " + name);
                        }
                    }
                }
            }
        }

        return bean;
    }

    /**
     * If the object is implementing specific facescontext
     * container interfaces, provide Jacn specific objects.
     *
     * @param bean bean to be injected with facescontext objects
     * @param facesContext current faces context
     */
    private void injectImplicitObject(Object bean, FacesContext facesContext) {
        // Each matching awareness interface is applied independently, so a bean implementing
        // several receives them all, on every resolve that caches it.
        if (facesContext != null) {
            ExternalContext ectx = facesContext.getExternalContext();

            if (bean instanceof FacesContextAware) {
                ((FacesContextAware) bean).setFacesContext(facesContext);
            }
            if (bean instanceof RequestParametersAware) {
                ((RequestParametersAware) bean).setRequestParameters(ectx.getRequestParameterMap());
            }
            if (bean instanceof RequestScopeAware) {
                ((RequestScopeAware) bean).setRequestScope(ectx.getRequestMap());
            }
            if (bean instanceof SessionScopeAware) {
                ((SessionScopeAware) bean).setSessionScope(ectx.getSessionMap());
            }
            if (bean instanceof HttpSessionAware) {
                ((HttpSessionAware) bean).setHttpSession((HttpSession) facesContext.getExternalContext().getSession(false));
            }
            if (bean instanceof FlowController) {
                ((FlowController) bean).setFlowManager(FlowManager.getCurrentInstance(facesContext));
            }
            if (bean instanceof FlowManagerAware) {
                ((FlowManagerAware) bean).setFlowManager(FlowManager.getCurrentInstance(facesContext));
            }
        }
    }

}
