package bran.spring.jacn.sample;

/**
 * The interface ProxyConfig hands to enableTx as the proxied type for accounts.
 */
public interface Accounts {
	/** inserts the name; a name starting with "bad" throws after the insert */
	void add(String name);
}
