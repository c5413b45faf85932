package example;

import java.util.ArrayList;
import java.util.List;

import bran.spring.jacn.AbstractJacnConfigFile;

/** The beans of example.Demo, declared as fields and wired in wire(). */
public class ExampleConfig extends AbstractJacnConfigFile {
	/**
	 * The field name is the bean id used by getBean, and its type is the bean class.
	 */
	static Greeter greeter;

	public void wire() throws Exception {
		greeter.setGreeting("Hello");
		List names = new ArrayList();
		names.add("Spring");
		names.add("JSF");
		greeter.setNames(names);
	}
}
