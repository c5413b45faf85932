/*
 * Runs the transaction and aspect proxies of ProxyConfig against its data source: rows are counted
 * with SQL, a failing add must leave no row, and recorder beans list the advised method calls.
 */
package bran.spring.jacn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import bran.spring.jacn.sample.Accounts;
import bran.spring.jacn.sample.AccountsImpl;
import bran.spring.jacn.sample.Bean;
import bran.spring.jacn.sample.ProxyConfig;
import bran.spring.jacn.sample.Recorder;

public class ProxyTest {
	/**
	 * Fields are set per test instance, so each test has a fresh context and creates and drops its
	 * own table.
	 */
	JacnApplicationContext ctx = new JacnApplicationContext(ProxyConfig.class);
	JdbcTemplate jdbc = new JdbcTemplate((DataSource) ctx.getBean("dataSource"));

	@Test
	public void enableTxRunsCallsInTransactions() {
		jdbc.execute("create table account (name varchar(20))");
		Accounts jdkProxy = (Accounts) ctx.getBean("accounts");
		// A JDK proxy class shows that accounts is proxied through its interface.
		assertTrue(Proxy.isProxyClass(jdkProxy.getClass()));
		assertAddsInTransaction(jdkProxy, 1);
		// Two rows: the good row added through the proxy above plus this one, with each failed add
		// rolled back.
		assertAddsInTransaction((AccountsImpl) ctx.getBean("classAccounts"), 2);
		// The wrapped target stays defined as its own bean, under accounts__target.
		assertEquals("application", ctx.getScope("accounts__target"));
		jdbc.execute("drop table account");
	}

	@Test
	public void weavingThenEnableTxAddsATxInterceptor() {
		jdbc.execute("create table account (name varchar(20))");
		assertAddsInTransaction((AccountsImpl) ctx.getBean("wovenAccounts"), 1);
		// The advice records both calls, the one that throws included.
		assertEquals(Arrays.asList(new String[] { "add", "add" }), ((Recorder) ctx.getBean("recorder")).calls);
		jdbc.execute("drop table account");
	}

	private void assertAddsInTransaction(Accounts accounts, int rows) {
		accounts.add("good");
		try {
			// A bad name throws IllegalStateException, and its insert must not remain.
			accounts.add("bad");
			fail();
		} catch (IllegalStateException e) {
			// rolled back
		}
		assertEquals(rows, jdbc.queryForInt("select count(*) from account"));
	}

	@Test
	public void aspectInterceptsTheNamedMethods() {
		Bean first = (Bean) ctx.getBean("first");
		first.start();
		// setName is not advised on first, so the recorder holds only start and stop.
		first.setName("not advised");
		((Bean) ctx.getBean("second")).stop();
		assertEquals(Arrays.asList(new String[] { "start", "stop" }), ((Recorder) ctx.getBean("recorder")).calls);

		((Bean) ctx.getBean("all")).setName("advised");
		// all's advice records setName, unlike first's.
		assertEquals(Arrays.asList(new String[] { "setName" }), ((Recorder) ctx.getBean("allRecorder")).calls);
	}
}
