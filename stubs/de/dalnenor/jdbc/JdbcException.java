/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. Carries the SQLException of a failed JDBC call.
 */
package de.dalnenor.jdbc;

import java.sql.SQLException;

public class JdbcException extends Exception {
  public JdbcException(SQLException cause) {
    super(cause.getMessage(), cause);
  }

  interface Call<T> {
    T run() throws SQLException;
  }

  /** Runs a JDBC call and turns its SQLException into a JdbcException. */
  static <T> T wrap(Call<T> call) throws JdbcException {
    try {
      return call.run();
    } catch (SQLException e) {
      throw new JdbcException(e);
    }
  }
}
