/*
 * Carries a user agent string and an id, counted from 1 across all instances.
 */
package example;

public class RequestInfo {
	private static int made;
	private final int id = next();
	private String userAgent;

	/**
	 * Synchronized so instances built concurrently do not share an id.
	 */
	private static synchronized int next() {
		return ++made;
	}

	public int getId() {
		return id;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
