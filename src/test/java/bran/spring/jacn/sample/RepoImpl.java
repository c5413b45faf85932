/*
 * Answers every key with "found " followed by the key.
 */
package bran.spring.jacn.sample;

public class RepoImpl implements Repo {
	public String find(String key) {
		return "found " + key;
	}
}
