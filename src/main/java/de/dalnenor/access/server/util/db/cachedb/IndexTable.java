package de.dalnenor.access.server.util.db.cachedb;

import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcDatabaseMetaData;
import de.dalnenor.jdbc.JdbcException;
import de.dalnenor.jdbc.JdbcPreparedStatement;
import de.dalnenor.jdbc.JdbcResultSet;
import de.dalnenor.jdbc.JdbcStatement;

import java.util.HashSet;
import java.util.Set;

/**
 * Controller Class for IndexTable Database.
 */
public class IndexTable {
    private static final String vcid = "$Id: IndexTable.java,v 1.13 2003/04/13 20:16:42 devuser Exp $";

    private static final String indexTable = "indextable";
    /**
     * exprkey is the primary key, so the index holds one row per key; tablename is not unique.
     */
    private static final String createStmt = "create table " + indexTable + "(" +
                                             "exprkey      char(33) primary key, " +
                                             "tablename    char(20)," +
                                             "creationtime bigint)";
    private static final String searchStmt = "select count(*) from " + indexTable + " " +
                                             "where exprkey = ?";
    private static final String searchTableNameStmt = "select count(*) from " + indexTable + " " +
                                                      "where tablename = ?";
    private static final String selectStmt = "select exprkey, tablename, creationtime " +
                                             "from " + indexTable + " " +
                                             "where exprkey = ?";
    /**
     * Duplicate table names collapse into one entry in the returned set.
     */
    private static final String selectTableNamesStmt = "select tablename from " + indexTable;
    private static final String insertStmt = "insert into " + indexTable + " " +
                                             "(exprkey, tablename, creationtime) " +
                                             " values (?, ?, ?)";
    private static final String updateStmt = "update " + indexTable + " " +
                                             "set tableName = ?, creationTime = ? " +
                                             "where exprKey = ?";
    private static final String deleteStmt = "delete from " + indexTable + " " +
                                             "where exprKey = ?";

    /* Entity to store */
    private String exprKey;
    private String tableName;
    private long creationTime;

    private IndexTable() {
    }

    public IndexTable(String exprKey, String tableName, long creationTime) {
        this.exprKey = exprKey;
        this.tableName = tableName;
        this.creationTime = creationTime; 
    }

    /**
     * Creates Index table if it doesn't exist.
     * @return True if table was created, false otherwise.
     */
    public static boolean createIndexTable(JdbcConnectionPool pool) throws JdbcException {
        boolean result = false;
        // create table indexTable
        JdbcDatabaseMetaData md = pool.getMetaData();
        JdbcResultSet rs = md.getTables(null, null, indexTable, new String[] {"TABLE"});
        try {
            if (!rs.next()) {
                result = true;
                // table doesn't exist
                JdbcStatement stmt = pool.createStatement();
                try {
                    stmt.execute(createStmt);
                } finally {
                    stmt.close();
                }
            }
        } finally {
            rs.close();
        }

        return result;
    }

    /**
     * Checks if the expression exists in index
     * @param expressionName Name of expression to check for.
     * @return True if expression exists in this index table, false otherwise.
     */
    public static boolean searchIndex(JdbcConnectionPool pool, String expressionName) throws JdbcException {
        JdbcPreparedStatement search = pool.prepareStatement(searchStmt);
        search.setString(1, expressionName);
        JdbcResultSet rs = search.executeQuery();
        // count(*) always returns one row; with exprkey as the primary key the count is 0 or 1.
        rs.first();
        int count = rs.getInt(1);
        rs.close();
        search.close();

        return (count != 0);
    }

    /**
     * Checks if the table name exists in index
     * @param tablename Name of table to check for.
     * @return True if the cache table exists
     */
    public static boolean searchTableName(JdbcConnectionPool pool, String tablename) throws JdbcException {
        JdbcPreparedStatement search = pool.prepareStatement(searchTableNameStmt);
        search.setString(1, tablename);
        JdbcResultSet rs = search.executeQuery();
        rs.first();
        int count = rs.getInt(1);
        rs.close();
        search.close();

        return (count != 0);
    }

    /**
     * Selects the first entry with name name that matches.
     * @param name Name to compare with.
     * @return IndexTable entry with name name.
     */
    public static IndexTable selectIndex(JdbcConnectionPool pool, String name) throws JdbcException {
        IndexTable result = null;
        // select key, table name and creation time from "indextable"
        JdbcPreparedStatement select = pool.prepareStatement(selectStmt);
        select.setString(1, name);
        JdbcResultSet rs = select.executeQuery();
        if (rs.first()) {
            result = new IndexTable();
            result.setExprKey(rs.getString(1));
            result.setTableName(rs.getString(2));
            result.setCreationTime(rs.getLong(3));
        }
        rs.close();
        select.close();

        return result;
    }

    /**
     * Returns the set of all tables.
     * @return Set of all indexTable entries.
     */
    public static Set selectAllTableNames(JdbcConnectionPool pool) throws JdbcException {
        // select all tablenames
        HashSet result = new HashSet();
        JdbcPreparedStatement select = pool.prepareStatement(selectTableNamesStmt);
        JdbcResultSet rs = select.executeQuery();
        while (rs.next()) {
            // CacheTable.dropLostTables drops every cache table missing from this set, so a new
            // cache table must be recorded here before that runs, or it is removed.
            result.add(rs.getString(1));
        }
        rs.close();
        select.close();

        return result;
    }

    /**
     * Inserts entity into IndexTable.
     */
    public void insertIndex(JdbcConnectionPool pool) throws JdbcException {
        // insert key
        JdbcPreparedStatement insert = pool.prepareStatement(insertStmt);
        insert.setString(1, exprKey);
        insert.setString(2, tableName);
        insert.setLong(3, creationTime);
        // Inserting an exprKey that already exists is rejected by the primary key; writeIndex
        // chooses between insert and update.
        insert.executeUpdate();
        insert.close();
    }

    /**
     * Updates tableName and creationTime with new value for key exprKey.
     */
    public void updateIndex(JdbcConnectionPool pool) throws JdbcException {
        // update table name together with time
        JdbcPreparedStatement update = pool.prepareStatement(updateStmt);
        update.setString(1, tableName);
        update.setLong(2, creationTime);
        // Parameters follow updateStmt: table name and time first, then the key in the where
        // clause.
        update.setString(3, exprKey);
        update.executeUpdate();
        update.close();
    }

    /**
     * Deletes index entry where key matches.
     */
    public void deleteIndex(JdbcConnectionPool pool) throws JdbcException {
        // delete
        JdbcPreparedStatement delete = pool.prepareStatement(deleteStmt);
        // Only the index row is removed; the cache table it named stays until dropLostTables finds
        // it no longer listed.
        delete.setString(1, exprKey);
        delete.executeUpdate();
        delete.close();
    }

    /**
     * Updates index table with values stored in IndexTable entity (insert/update).
     */
    public void writeIndex(JdbcConnectionPool pool) throws JdbcException {
        // Checking first keeps an existing key from hitting the primary key on insert.
        if (!searchIndex(pool, exprKey)) {
            insertIndex(pool);
        } else {
            updateIndex(pool);
        }
    }

    public void setExprKey(String exprKey) {
        this.exprKey = exprKey;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public String getExprKey() {
        return exprKey;
    }

    public String getTableName() {
        return tableName;
    }

    public long getCreationTime() {
        return creationTime;
    }
}
