package bran.spring.jacn.sample;

/** A bean that only needs a Repo, for autowiring. */
public class Client {
	/**
	 * The only property, so autowiring by name or by type has one property to fill.
	 */
	public Repo repo;

	public void setRepo(Repo repo) { this.repo = repo; }
}
