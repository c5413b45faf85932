/*
 * JDBC implementation of Accounts. setDataSource must run before add, since add uses the
 * JdbcTemplate that setDataSource builds; the throw comes only after the insert has run.
 */
package bran.spring.jacn.sample;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class AccountsImpl implements Accounts {
	private JdbcTemplate jdbc;

	public void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	public void add(String name) {
		jdbc.update("insert into account (name) values (?)", new Object[] { name });
		if (name.startsWith("bad")) {
			throw new IllegalStateException(name);
		}
	}
}
