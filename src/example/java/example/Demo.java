package example;

import bran.spring.jacn.ConvertUtil;
import bran.spring.jacn.JacnApplicationContext;

/** Builds a context from ExampleConfig, prints the Spring XML it became and the wired greeter. */
public class Demo {
	public static void main(String[] args) throws Exception {
		// Prints the generated XML; the context below converts the same config class again.
		System.out.println(ConvertUtil.jacn2Xml(ExampleConfig.class));
		JacnApplicationContext ctx = new JacnApplicationContext(ExampleConfig.class);
		System.out.println(((Greeter) ctx.getBean("greeter")).getMessage());
		ctx.close();
	}
}
