/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project.
 */
package de.dalnenor.jdbc;

import java.sql.DatabaseMetaData;

public class JdbcDatabaseMetaData {
  private final DatabaseMetaData metaData;
  private final String ownCatalog;

  JdbcDatabaseMetaData(DatabaseMetaData metaData, String ownCatalog) {
    this.metaData = metaData;
    this.ownCatalog = ownCatalog;
  }

  /** A null catalog means the connection's own database, not every database. */
  public JdbcResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
    String[] types) throws JdbcException {
    String c = catalog == null ? ownCatalog : catalog;
    return new JdbcResultSet(JdbcException.wrap(
      () -> metaData.getTables(c, schemaPattern, tableNamePattern, types)));
  }
}
