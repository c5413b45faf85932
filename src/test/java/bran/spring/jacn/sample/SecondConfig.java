/*
 * Config class that names its static second bean "second"; other is left unwired.
 */
package bran.spring.jacn.sample;

import bran.spring.jacn.AbstractJacnConfigFile;

public class SecondConfig extends AbstractJacnConfigFile {
	static Bean second;
	Bean other;

	public void wire() throws Exception {
		second.setName("second");
	}
}
