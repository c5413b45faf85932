/*
 * Contract for looking up a string by key.
 */
package bran.spring.jacn.sample;

public interface Repo {
	String find(String key);
}
