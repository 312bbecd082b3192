/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. Up to a fixed number of JDBC connections, opened when first
 * needed and handed out in turn; a connection that broke is reopened on a later call.
 */
package de.dalnenor.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class JdbcConnectionPool {
  private final String url;
  private final String user;
  private final String password;
  private final Connection[] connections;
  private int next = 0;

  public JdbcConnectionPool(String url, String user, String password, int connections) {
    this.url = url;
    this.user = user;
    this.password = password;
    this.connections = new Connection[Math.max(1, connections)];
  }

  private synchronized Connection connection() throws JdbcException {
    int i = next;
    next = (next + 1) % connections.length;
    return JdbcException.wrap(() -> {
      if (connections[i] == null || !connections[i].isValid(10)) {
        if (connections[i] != null)
          connections[i].close();
        connections[i] = DriverManager.getConnection(url, user, password);
      }
      return connections[i];
    });
  }

  public JdbcDatabaseMetaData getMetaData() throws JdbcException {
    Connection c = connection();
    return JdbcException.wrap(() -> new JdbcDatabaseMetaData(c.getMetaData(), c.getCatalog()));
  }

  public JdbcStatement createStatement() throws JdbcException {
    Connection c = connection();
    return new JdbcStatement(JdbcException.wrap(() -> c.createStatement()));
  }

  /** Scrollable and read-only, so that callers can call first() on the result. */
  public JdbcPreparedStatement prepareStatement(String sql) throws JdbcException {
    Connection c = connection();
    return new JdbcPreparedStatement(JdbcException.wrap(() -> c.prepareStatement(sql,
      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)));
  }
}
