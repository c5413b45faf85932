/*
 * Callback through which the current JSF context is handed to an object.
 */
package bran.spring.jacn.faces;

import javax.faces.context.FacesContext;

public interface FacesContextAware {
  public void setFacesContext(FacesContext facesContext);
}
