/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project.
 */
package de.dalnenor.jdbc;

import java.sql.ResultSet;

public class JdbcResultSet {
  private final ResultSet resultSet;

  JdbcResultSet(ResultSet resultSet) {
    this.resultSet = resultSet;
  }

  public boolean next() throws JdbcException {
    return JdbcException.wrap(() -> resultSet.next());
  }

  public boolean first() throws JdbcException {
    return JdbcException.wrap(() -> resultSet.first());
  }

  public String getString(int column) throws JdbcException {
    return JdbcException.wrap(() -> resultSet.getString(column));
  }

  public int getInt(int column) throws JdbcException {
    return JdbcException.wrap(() -> resultSet.getInt(column));
  }

  public long getLong(int column) throws JdbcException {
    return JdbcException.wrap(() -> resultSet.getLong(column));
  }

  public void close() throws JdbcException {
    JdbcException.wrap(() -> { resultSet.close(); return null; });
  }
}
