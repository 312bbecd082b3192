package de.dalnenor.access.server.util.db.cachedb;

import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcDatabaseMetaData;
import de.dalnenor.jdbc.JdbcException;
import de.dalnenor.jdbc.JdbcPreparedStatement;
import de.dalnenor.jdbc.JdbcResultSet;
import de.dalnenor.jdbc.JdbcStatement;

import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Controller Class for CacheTable Database.
 */
public class CacheTable {
    private static final String vcid = "$Id: CacheTable.java,v 1.15 2003/04/13 20:16:42 devuser Exp $";

    private static Logger logger = Logger.getLogger("CacheTable");

    private CacheTable() {
    }

    /**
     * Creates new cache table with a column user.
     * @param name Name of new cache table.
     */
    public static void createCacheTable(JdbcConnectionPool pool, String name) throws JdbcException {
        // create table name
        JdbcStatement stmt = pool.createStatement();
        // The table name is joined into the SQL text because parameters can stand only for values,
        // so name must be a valid identifier.
        try {
            stmt.execute("create table " + name + " " +
                         "(" +
                         "user varchar(255) primary key" +
                         ")");
        } finally {
            stmt.close();
        }
    }

    /**
     * Drops cache table with name 'name'.
     * @param name Name of cache table to drop.
     */
    public static void dropCacheTable(JdbcConnectionPool pool, String name) throws JdbcException {
        // drop table name
        JdbcStatement stmt = pool.createStatement();
        try {
            stmt.execute("drop table " + name);
        } finally {
            stmt.close();
        }
    }

    /**
     * Inserts all values of set in cache table 'name'.
     * @param name Name of the cache table to insert in.
     * @param set Set of values to insert.
     * @param toLower Convert to lower case
     */
    public static void insertCacheTable(JdbcConnectionPool pool, String name, Set set, boolean toLower) throws JdbcException {
        // insert userName 
        JdbcPreparedStatement insert = pool.prepareStatement("insert into " + name + " values (?)");
        try {
            Iterator i = set.iterator();
            while (i.hasNext()) {
                String s = (String) i.next();
                if (toLower) {
                    // Lower-casing uses the default locale. searchCacheTable does not lower-case,
                    // so callers must pass user already in the same case.
                    s = s.toLowerCase();
                }
                insert.setString(1, s);
                insert.executeUpdate();
            }
        } finally {
            insert.close();
        }
    }

    /**
     * Checks if user exists in cache table 'name'
     * @param name Name of the cache table to search for user.
     * @param user User to search for.
     * @return True if user exists in this cache table, false otherwise.
     */
    public static boolean searchCacheTable(JdbcConnectionPool pool, String name, String user) throws JdbcException {
        // search name
        JdbcPreparedStatement search = pool.prepareStatement("select count(*) from " + name + " where user = ?");
        search.setString(1, user);
        JdbcResultSet rs = search.executeQuery();
        rs.first();
        int count = rs.getInt(1);
        rs.close();
        search.close();

        return (count != 0);
    }

    /**
     * Drops all tables that are no longer pointed to in index table.
     */
    public static void dropLostTables(JdbcConnectionPool pool) throws JdbcException {
        // drop all lost tables
        JdbcDatabaseMetaData md = pool.getMetaData();
        // Every table matching T% that is not listed in the index table is dropped, so no other
        // table may use a name matching this pattern. Column 3 of getTables is the table name.
        JdbcResultSet rs = md.getTables(null, null, "T%", new String[] {"TABLE"});

        try {
            // The index is read once before the loop, so an entry added after this point does
            // not protect its table.
            Set tableNames = IndexTable.selectAllTableNames(pool);
            // drop if not contained in set
            while (rs.next()) {
                String t = rs.getString(3);
                if (!tableNames.contains(t)) {
                    logger.info("Dropping lost table = <" + t + ">");
                    dropCacheTable(pool, t);
                }
            }
        } finally {
            rs.close();
        }
    }
}
