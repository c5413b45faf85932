/*
 * Config class whose wire() sets up an HSQLDB in-memory data source and a transaction manager on
 * it. It gives the data source to the AccountsImpl beans and requests PROPAGATION_REQUIRED on add*
 * methods: accounts through the Accounts interface, classAccounts with no interfaces given. It
 * then weaves recorder into first, second and wovenAccounts for methods matching st* or add, and
 * weaves allRecorder into all with no pattern. Transactions are enabled on wovenAccounts only
 * after it has been woven.
 */
package bran.spring.jacn.sample;

import java.util.Properties;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import bran.spring.jacn.AbstractJacnConfigFile;

/** Transactions and aspects woven in wire(). */
public class ProxyConfig extends AbstractJacnConfigFile {
	static DriverManagerDataSource dataSource;
	static DataSourceTransactionManager txManager;
	static AccountsImpl accounts;
	static AccountsImpl classAccounts;
	static AccountsImpl wovenAccounts;
	static Recorder recorder;
	static Recorder allRecorder;
	static Bean first;
	static Bean second;
	Bean all;

	public void wire() throws Exception {
		dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
		dataSource.setUrl("jdbc:hsqldb:mem:jacn");
		dataSource.setUsername("SA");
		txManager.setDataSource(dataSource);
		accounts.setDataSource(dataSource);
		classAccounts.setDataSource(dataSource);
		Properties attributes = new Properties();
		attributes.setProperty("add*", "PROPAGATION_REQUIRED");
		enableTx(accounts, txManager, attributes, new Class[] { Accounts.class }, null, null);
		enableTx(classAccounts, txManager, attributes, null, null, null);

		weaveAspects(recorder, new Object[] { first, second, wovenAccounts }, new String[] { "st*", "add" }, null);
		weaveAspects(allRecorder, new Object[] { all }, null, null);
		wovenAccounts.setDataSource(dataSource); // goes to the proxy's target
		enableTx(wovenAccounts, txManager, attributes, null, null, null);
	}
}
