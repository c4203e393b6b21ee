/*
 * Wraps a JDBC Connection for report fills; the wrapper neither opens nor closes it.
 */
package tangram.library;

import java.sql.Connection;

/**
 * The database connection that a caller hands to the reports.
 */
public class TngConnection {

	private final Connection connection;

	public TngConnection(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

}
