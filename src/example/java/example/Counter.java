package example;

public class Counter {
	private int count;
	/**
	 * May be null; then only this counter counts.
	 */
	private Counter total;

	public void setTotal(Counter total) {
		this.total = total;
	}

	public int getCount() {
		return count;
	}

	/** an action: counts here and in the total, and stays on the page */
	public String increment() {
		count++;
		if (total != null) {
			// The total may have a total of its own, so a chain of totals each counts once.
			total.increment();
		}
		return "";
	}
}
