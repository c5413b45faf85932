package bran.spring.jacn.sample;

import bran.spring.jacn.AbstractJacnConfigFile;

/** wire() with a branch, which the reader refuses. */
public class BadConfig extends AbstractJacnConfigFile {
	static Bean bean;

	public void wire() throws Exception {
		// This if statement is what makes the class bad; the setter call alone is ordinary wiring.
		if (bean != null) {
			bean.setName("x");
		}
	}
}
