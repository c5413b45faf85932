package bran.spring.jacn.sample;

import bran.spring.jacn.AbstractJacnConfigFile;

/** Refers to a bean of SecondConfig and to a bean of an XML file. */
public class FirstConfig extends AbstractJacnConfigFile {
	static Bean first;

	public void wire() throws Exception {
		first.setInner(SecondConfig.second);
		// refBean reaches a bean declared outside any config class, here in XML.
		first.setRepo((Repo) refBean("xmlRepo"));
	}
}
