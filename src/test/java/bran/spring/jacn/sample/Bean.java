/*
 * Plain holder bean for tests. Each setter stores its argument in the public field of the same
 * name, so a test can read directly what a config class set. start and stop only raise the started
 * and stopped flags, which lets a test see whether the lifecycle methods ran.
 */
package bran.spring.jacn.sample;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/** A bean with a property of each kind that a config class can set. */
public class Bean {
	public String name;
	public int count;
	public boolean flag;
	/**
	 * ref is typed Object, so it takes any bean or value, while repo accepts only a Repo.
	 */
	public Object ref;
	public Bean inner;
	public Repo repo;
	public List list;
	public Set set;
	public Map map;
	public Properties props;
	public String[] names;
	public Class type;
	public boolean started;
	public boolean stopped;

	public void setName(String name) { this.name = name; }
	public void setCount(int count) { this.count = count; }
	public void setFlag(boolean flag) { this.flag = flag; }
	public void setRef(Object ref) { this.ref = ref; }
	public void setInner(Bean inner) { this.inner = inner; }
	public void setRepo(Repo repo) { this.repo = repo; }
	public void setList(List list) { this.list = list; }
	public void setSet(Set set) { this.set = set; }
	public void setMap(Map map) { this.map = map; }
	public void setProps(Properties props) { this.props = props; }
	public void setNames(String[] names) { this.names = names; }
	public void setType(Class type) { this.type = type; }
	public void start() { started = true; }
	public void stop() { stopped = true; }
}
