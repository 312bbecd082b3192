package de.dalnenor.access.server.util.db;

import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcDatabaseMetaData;
import de.dalnenor.jdbc.JdbcException;
import de.dalnenor.jdbc.JdbcPreparedStatement;
import de.dalnenor.jdbc.JdbcResultSet;
import de.dalnenor.jdbc.JdbcStatement;

/**
 * Controller Class for Property Database.
 */
public class PropertyTable {
    private static final String vcid = "$Id: PropertyTable.java,v 1.11 2003/04/13 20:16:42 devuser Exp $";

    /**
     * Every statement below is built from this name, and createPropertyTable looks the table up by
     * it, so changing it moves all of them together.
     */
    private static final String propertyTable = "properties";
    /**
     * property is the primary key, so there is at most one row per name and the database rejects
     * an insert of a name that is already stored.
     */
    private static final String createStmt =  "create table " + propertyTable + "(" +
                                              "property   varchar(255) primary key, " +
                                              "value      varchar(255))";
    private static final String selectStmt = "select value from " + propertyTable + " " +
                                             "where property = ?";
    private static final String searchStmt = "select count(*) from " + propertyTable + " " +
                                             "where property = ?";
    private static final String insertStmt = "insert into " + propertyTable +
                                             " (property, value) values (?, ?)";
    private static final String updateStmt = "update " + propertyTable +
                                             " set value = ? where property = ?";

    private PropertyTable() {
    }

    /**
     * Creates properties table if it doesn't exist.
     * @return True if table was created, false otherwise.
     */
    public static boolean createPropertyTable(JdbcConnectionPool pool) throws JdbcException {
        boolean result = false;
        // create Table
        JdbcDatabaseMetaData md = pool.getMetaData();
        // Only whether a row comes back matters; the result set is not read further.
        JdbcResultSet rs = md.getTables(null, null, propertyTable, new String[] {"TABLE"});
        if (!rs.next()) {
            result = true;
            // table doesn't exist

            JdbcStatement stmt = pool.createStatement();
            stmt.execute(createStmt);
            stmt.close();
        }
        rs.close();

        return result;
    }

    /**
     * Selects the value of a property.
     * @param property Property to look for.
     * @return Value of property or null if property was not found.
     */
    public static String selectProperty(JdbcConnectionPool pool, String property) throws JdbcException {
        String result = null;
        // select property
        JdbcPreparedStatement select;
        select = pool.prepareStatement(selectStmt);
        select.setString(1, property);
        JdbcResultSet rs = select.executeQuery();
        // With no matching row first() is false and null is returned; a stored SQL NULL value also
        // comes back as null, so the two cases look the same to callers.
        if (rs.first()) {
            result = rs.getString(1);
        }
        rs.close();
        select.close();

        return result;
    }

    /**
     * Selects the value of a property. If property is not available the defaultValue is
     * returned.
     * @param property Property to look for.
     * @param defaultValue Value to return if property wasn't found.
     * @return Value of property or defaultValue if property wasn't found.
     */
    public static String selectProperty(JdbcConnectionPool pool, String property, String defaultValue) throws JdbcException {
        String result = selectProperty(pool, property);
        // A property stored with a NULL value also yields defaultValue here.
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Checks if the property is already in the table
     * @return True if property exists, false otherwise.
     */
    public static boolean searchProperty(JdbcConnectionPool pool, String property) throws JdbcException {
        // search property
        JdbcPreparedStatement search = pool.prepareStatement(searchStmt);
        search.setString(1, property);
        JdbcResultSet rs = search.executeQuery();
        // count(*) always returns exactly one row, so the result of first() is not checked;
        // because property is the primary key the count is 0 or 1.
        rs.first();
        int count = rs.getInt(1);
        rs.close();
        search.close();

        return (count != 0);
    }

    /**
     * Inserts a property into database
     * @param property Property to insert.
     * @param value Value of property to insert.
     */
    public static void insertProperty(JdbcConnectionPool pool, String property, String value) throws JdbcException {
        // insert property
        JdbcPreparedStatement insert = pool.prepareStatement(insertStmt);
        insert.setString(1, property);
        insert.setString(2, value);
        insert.executeUpdate();
        insert.close();
    }

    /**
     * Updates a given property in database with a new value.
     * @param property Property to update.
     * @param value New value of property.
     */
    public static void updateProperty(JdbcConnectionPool pool, String property, String value) throws JdbcException {
        // update property
        JdbcPreparedStatement update = pool.prepareStatement(updateStmt);
        // Parameters follow the order in updateStmt: the new value first, then the property name
        // in the where clause.
        update.setString(1, value);
        update.setString(2, property);
        update.executeUpdate();
        update.close();
    }

    /**
     * Inserts the property into properties table or updates its contents matching with the same
     * property name.
     * @param property Property to store.
     * @param value Value of property to store.
     */
    public static void writeProperty(JdbcConnectionPool pool, String property, String value) throws JdbcException {
        // Checking first keeps an existing name from hitting the primary key on insert;
        // updateProperty on a missing name would change no rows.
        if (!searchProperty(pool, property)) {
            insertProperty(pool, property, value);
        } else {
            updateProperty(pool, property, value);
        }
    }
}
