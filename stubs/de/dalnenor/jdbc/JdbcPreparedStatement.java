/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project.
 */
package de.dalnenor.jdbc;

import java.sql.PreparedStatement;

public class JdbcPreparedStatement {
  private final PreparedStatement statement;

  JdbcPreparedStatement(PreparedStatement statement) {
    this.statement = statement;
  }

  public void setString(int index, String value) throws JdbcException {
    JdbcException.wrap(() -> { statement.setString(index, value); return null; });
  }

  public void setLong(int index, long value) throws JdbcException {
    JdbcException.wrap(() -> { statement.setLong(index, value); return null; });
  }

  public JdbcResultSet executeQuery() throws JdbcException {
    return new JdbcResultSet(JdbcException.wrap(() -> statement.executeQuery()));
  }

  public int executeUpdate() throws JdbcException {
    return JdbcException.wrap(() -> statement.executeUpdate());
  }

  public void clearBatch() throws JdbcException {
    JdbcException.wrap(() -> { statement.clearBatch(); return null; });
  }

  public void clearWarnings() throws JdbcException {
    JdbcException.wrap(() -> { statement.clearWarnings(); return null; });
  }

  public void close() throws JdbcException {
    JdbcException.wrap(() -> { statement.close(); return null; });
  }
}
