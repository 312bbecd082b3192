/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project.
 */
package de.dalnenor.jdbc;

import java.sql.Statement;

public class JdbcStatement {
  private final Statement statement;

  JdbcStatement(Statement statement) {
    this.statement = statement;
  }

  public boolean execute(String sql) throws JdbcException {
    return JdbcException.wrap(() -> statement.execute(sql));
  }

  public void close() throws JdbcException {
    JdbcException.wrap(() -> { statement.close(); return null; });
  }
}
