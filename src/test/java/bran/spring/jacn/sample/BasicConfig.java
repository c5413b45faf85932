/*
 * Config class whose wire() sets each kind of property value on single: literals, a repo created
 * here, an inner bean shared with lazy, a list, set, map, Properties, String array and Class. It
 * then marks lazy for lazy init and hands the two Clients to by-name and by-type autowiring.
 * init() starts single and destroy() stops it.
 */
package bran.spring.jacn.sample;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import bran.spring.jacn.AbstractJacnConfigFile;

/** Every kind of wiring of a single config class. */
public class BasicConfig extends AbstractJacnConfigFile {
	static Bean single;
	static Repo repo;
	static Bean lazy;
	Bean proto;
	Client byName;
	Client byType;

	public void wire() throws Exception {
		repo = new RepoImpl();
		single.setName("single");
		single.setCount(3);
		single.setFlag(true);
		single.setRef(repo);
		Bean inner = new Bean();
		inner.setName("inner");
		single.setInner(inner);
		lazy.setInner(inner);
		List list = new ArrayList();
		list.add("a");
		list.add(repo);
		single.setList(list);
		Set set = new HashSet();
		set.add(new Integer(5));
		single.setSet(set);
		Map map = new HashMap();
		// The map's only value is single itself, so the bean refers back to itself.
		map.put("k", single);
		single.setMap(map);
		Properties props = new Properties();
		props.setProperty("pk", "pv");
		single.setProps(props);
		single.setNames(new String[] { "n1", "n2" });
		single.setType(Repo.class);
		lazyInit(lazy);
		autoWireByName(byName);
		autoWireByType(byType);
	}

	public void init() throws Exception {
		single.start();
	}

	public void destroy() throws Exception {
		single.stop();
	}
}
