/*
 * Test HTTP client that holds one session cookie and the body of the last page. get and click both
 * clear redirects and go through request, which sends the cookie, follows each 302 itself by
 * recursion and keeps the final body in page. click builds its post from the current page, so it
 * needs an earlier get or click, and text reads values from that same page.
 */
package example;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A browser for the tests: keeps its session cookie, posts MyFaces forms and follows redirects. */
class WebClient {
	/**
	 * Group 1 holds the attribute text of one input tag, up to the first '>'.
	 */
	private static final Pattern INPUT = Pattern.compile("<input ([^>]*)>");
	private final String base;
	private final String agent;
	private String cookie;
	String page;
	/** the Location of each redirect the last request followed */
	List redirects = new ArrayList();

	WebClient(int port, String agent) {
		this.base = "http://127.0.0.1:" + port;
		this.agent = agent;
	}

	String get(String path) throws Exception {
		redirects.clear();
		return request(path, null);
	}

	/** posts the page's form with the button pressed; fields are name, value pairs of text inputs */
	String click(String button, String[] fields) throws Exception {
		StringBuffer body = new StringBuffer();
		Matcher m = INPUT.matcher(page);
		while (m.find()) {
			String type = attribute(m.group(1), "type");
			String name = attribute(m.group(1), "name");
			String value = attribute(m.group(1), "value");
			// Only hidden inputs and the pressed button are posted, so other submit buttons stay
			// out of the form. A button without a value is sent as empty.
			if (name.equals(button) || "hidden".equals(type)) {
				append(body, name, value == null ? "" : value);
			}
		}
		// Fields come in pairs: {"form:note", "a note"} appends form:note=a+note. A null array
		// adds nothing.
		for (int i = 0; fields != null && i < fields.length; i += 2) {
			append(body, fields[i], fields[i + 1]);
		}
		redirects.clear();
		// The post goes to the action of the first form tag on the page.
		return request(attribute(page.substring(page.indexOf("<form ")), "action"), body.toString());
	}

	private String request(String path, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
		// Redirects are followed by hand below so that each Location can be recorded.
		con.setInstanceFollowRedirects(false);
		con.setRequestProperty("User-Agent", agent);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		if (form != null) {
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		String setCookie = con.getHeaderField("Set-Cookie");
		if (setCookie != null) {
			// Keeps only the name=value part before the first ';' and drops attributes such as
			// Path.
			cookie = setCookie.substring(0, setCookie.indexOf(';'));
		}
		if (con.getResponseCode() == 302) {
			redirects.add(con.getHeaderField("Location"));
			return request(con.getHeaderField("Location"), null);
		}
		// For codes of 400 and up the error stream is read, so the body can still go into the
		// exception message.
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			bytes.write(b);
		}
		in.close();
		page = bytes.toString("ISO-8859-1");
		if (con.getResponseCode() != 200) {
			throw new IllegalStateException(con.getResponseCode() + " " + page);
		}
		return page;
	}

	/** the text of the element with this id */
	String text(String id) {
		// Takes the text after the element whose id matches, up to the next tag; id="count">2<
		// gives 2.
		Matcher m = Pattern.compile("id=\"" + Pattern.quote(id) + "\"[^>]*>([^<]*)<").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	private static String attribute(String tag, String name) {
		Matcher m = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(tag);
		return m.find() ? m.group(1) : null;
	}

	private static void append(StringBuffer body, String name, String value) throws Exception {
		body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8")).append('=')
				.append(URLEncoder.encode(value, "UTF-8"));
	}
}
