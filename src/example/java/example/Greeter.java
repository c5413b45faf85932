/*
 * Joins the greeting to each name in turn, building the message from one exclamation per name.
 */
package example;

import java.util.Iterator;
import java.util.List;

public class Greeter {
	private String greeting;
	private List names;

	public void setGreeting(String greeting) {
		this.greeting = greeting;
	}

	public void setNames(List names) {
		this.names = names;
	}

	public String getMessage() {
		StringBuffer sb = new StringBuffer();
		for (Iterator iter = names.iterator(); iter.hasNext();) {
			sb.append(greeting).append(", ").append(iter.next()).append("! ");
		}
		// trim drops the space after the last exclamation: "Hello" with [JSF] gives "Hello, JSF!".
		return sb.toString().trim();
	}
}
