package bran.spring.jacn;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.input.DOMBuilder;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Context that accepts compiled JACN config classes next to ordinary XML bean files.
 */
public class JacnWebApplicationContext
    extends XmlWebApplicationContext {


  private static final Log log = LogFactory.getLog(
      JacnWebApplicationContext.class);
  private static final String CLASS_EXT = ".class";

  private JacnBeanDefinitionReader jacnReader;

  PropertyChangeListener pcl;

  public PropertyChangeListener getPcl() {
    return this.pcl;
  }


  HashMap beanScopeMap = new HashMap();
  HashMap beanNameClassMap= new HashMap();
  List beanXmlDocs = new ArrayList();//<Document(org.jdom)>



  public void setPropertyChangeListener(PropertyChangeListener listener) {
    this.pcl= listener;
  }

  /**
   * Initialize the bean definition reader used for loading the bean
   * definitions of this BeanFactory, as well as the bean reader for
   * annotated JACN class definitions.
   */
  protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory) throws IOException,
		BeansException {
  	// Create the JACN and XML bean definition readers for the given BeanFactory.
		jacnReader = new JacnBeanDefinitionReader(beanFactory);
	    XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(
	        beanFactory);
		// Enable convenient context-specific entity resolution.
		xmlReader.setEntityResolver(new ResourceEntityResolver(this));

		// The listener is passed on only if one was set before the refresh.
		if(this.pcl!=null)
		jacnReader.setPcl(this.getPcl());
		// Configure the bean definition reader with this context's
		// resource loading environment.
		jacnReader.setResourceLoader(this);
		// Load the bean definitions with the reader matching each location.
		String[] configLocations = getConfigLocations();
		if (configLocations != null) {
			for (int i = 0; i < configLocations.length; i++) {
				String loc = configLocations[i];

				Resource[] resources = getResources(loc);



				// Each class resource of a location adds its scopes and a JDOM copy of its generated
				// document; the map is shared, so later classes overwrite earlier bean names.
				if (loc.endsWith(CLASS_EXT)) {
					for (int j = 0; j < resources.length; j++) {
						jacnReader.loadBeanDefinitions(resources[j]);
						Map m = jacnReader.getBeanScopeMap();
						beanScopeMap.putAll(m);

						DOMBuilder builder = new DOMBuilder();

						Document jdomDoc = builder.build(jacnReader.getDoc());


						beanXmlDocs.add(jdomDoc);
					}
				} else if (loc.endsWith("xml")) {
					xmlReader.loadBeanDefinitions(resources);


				}
			}
		}

	}

	protected final DefaultListableBeanFactory createBeanFactory() {
		return new SpringFacesBeanFactory(this, getInternalParentBeanFactory());
	}


  /**
   * Rewrites the given array in place. "a.b.C.class" becomes "a/b/C.class", and a bare "a.b.C"
   * becomes "classpath:a/b/C.class". A prefixed entry has its dots replaced too, so
   * "classpath:x.y.Z" becomes "classpath:x/y/Z.class".
   */
  public void setConfigLocations(String[] configLocations) {
    for (int i = 0; i < configLocations.length; i++) {
      String string = configLocations[i];
      if (string.endsWith(CLASS_EXT)) {
        // remove class ext
        string = string.substring(0,
                                  (string.length() -
                                   JacnWebApplicationContext.CLASS_EXT.length()));
        // replace and add class ext
        string = string.replace('.', '/') + CLASS_EXT;
        configLocations[i] = string;
      }
      else if (string.endsWith("xml")) { //xml file, left as is
      }
      else{
        if(string.startsWith("classpath*:") ||
           string.startsWith("classpath:")){
          string = string.replace('.', '/') + CLASS_EXT;
          configLocations[i] = string;
        }
        else{
          string =  string.replace('.', '/') + CLASS_EXT;
          configLocations[i]="classpath:"+string;
        }

      }
    }
    super.setConfigLocations(configLocations);
  }



  /**
   * Returns null for beans that came from no class config.
   */
  public String getScope(String beanName) {
  	return (String)this.beanScopeMap.get(beanName);
  }

}
