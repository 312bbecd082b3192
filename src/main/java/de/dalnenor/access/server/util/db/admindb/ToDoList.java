package de.dalnenor.access.server.util.db.admindb;

import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcDatabaseMetaData;
import de.dalnenor.jdbc.JdbcException;
import de.dalnenor.jdbc.JdbcPreparedStatement;
import de.dalnenor.jdbc.JdbcResultSet;
import de.dalnenor.jdbc.JdbcStatement;

import java.util.Iterator;
import java.util.Set;

/**
 * Controller Class for ToDoList Database.
 */
public class ToDoList {
    private static final String vcid = "$Id: ToDoList.java,v 1.10 2003/04/13 20:16:42 devuser Exp $";

    private static final String toDoTable = "todolist";
    /**
     * There is no primary key, so the same expression may appear in several rows; update and
     * delete tell rows apart by expression and touchtime together.
     */
    private static final String createStmt = "create table " + toDoTable + " " +
                                             "(" +
                                             "expression varchar(255), " +
                                             "touchtime  bigint, " +
                                             "locked     char(1), " +
                                             "index idx1 (expression), " +
                                             "index idx2 (touchtime)" +
                                             ")";
    private static final String insertStmt = "insert into " + toDoTable + " " +
                                             "(expression, touchtime, locked) " +
                                             "values (?, ?, ?)";
    private static final String searchStmt = "select count(*) from " + toDoTable + " " +
                                             "where expression = ? " +
                                             "and locked = 0";
    private static final String selectStmt = "select expression, touchtime, locked " +
                                             "from " + toDoTable + " " +
                                             "order by touchtime limit 1";
    private static final String updateStmt = "update " + toDoTable + " " +
                                             "set locked = ? " +
                                             "where expression = ? " +
                                             "and touchtime = ?";
    private static final String deleteStmt = "delete from " + toDoTable + " " +
                                             "where expression = ? " +
                                             "and touchtime = ?";

    /* Entity to store in db */
    private String expression;
    private long touchTime;
    private boolean locked;

    /**
     * Used only by selectToDo, which fills the fields through the setters.
     */
    private ToDoList() {
    }

    public ToDoList(String expression, long touchTime, boolean locked) {
        this.expression = expression;
        this.touchTime = touchTime;
        this.locked = locked;
    }

    /**
     * Creates ToDolist table if it doesn't exist.
     * @return True if table was created, false otherwise.
     */
    public static boolean createToDoList(JdbcConnectionPool pool) throws JdbcException {
        boolean result = false;
        // create table
        JdbcDatabaseMetaData md = pool.getMetaData();
        JdbcResultSet rs = md.getTables(null, null, toDoTable, new String[] {"TABLE"});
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
     * Inserts all values of set in todolist table.
     * @param values Set of values to insert.
     */
    public static void fillToDoList(JdbcConnectionPool pool, Set values) throws JdbcException {
        // fill list
        JdbcPreparedStatement pstmt = pool.prepareStatement(insertStmt);

        // Each element must be a String. Each row gets its own current time, so rows written
        // within the same millisecond share a touchtime. An empty set inserts nothing.
        Iterator i = values.iterator();
        while (i.hasNext()) {
            pstmt.clearBatch();
            pstmt.clearWarnings();
            pstmt.setString(1, (String) i.next());
            pstmt.setLong(2, System.currentTimeMillis());
            // New entries always start unlocked, and no check is made for expressions already in
            // the table.
            pstmt.setString(3, "0");
            pstmt.executeUpdate();
        }
        pstmt.close();
    }

    /**
     * Checks if the expression is already in this table and isn't locked.
     * @param expressionName Name of expression to check for.
     * @return True if expression exists, is locked = 0;
     */
    public static boolean searchToDo(JdbcConnectionPool pool, String expressionName) throws JdbcException {
        JdbcPreparedStatement stmt = pool.prepareStatement(searchStmt);
        stmt.setString(1, expressionName);
        JdbcResultSet rs = stmt.executeQuery();
        rs.first();
        int count = rs.getInt(1);
        rs.close();
        stmt.close();

        return (count != 0);
    }

    /**
     * Inserts entity into ToDoList.
     */
    public void insertToDo(JdbcConnectionPool pool) throws JdbcException {
        // Insertion is skipped only when an unlocked row exists; a locked row with the same
        // expression still allows a second row.
        if (!searchToDo(pool, expression)) {
            // insert if not already in list
            JdbcPreparedStatement stmt = pool.prepareStatement(insertStmt);
            stmt.setString(1, expression);
            stmt.setLong(2, touchTime);
            stmt.setString(3, locked ? "1" : "0");
            stmt.executeUpdate();
            stmt.close();
        }
    }

    /**
     * Selects the entry with the smallest time stamp. If there are several entries with the same
     * 'small' timestamp pick any entry available.
     * @return ToDoList entity from table with smallest touchTime.
     */
    public static ToDoList selectToDo(JdbcConnectionPool pool) throws JdbcException {
        // select value and touchtime from "todolist"
        ToDoList result = null;
        JdbcPreparedStatement stmt = pool.prepareStatement(selectStmt);
        JdbcResultSet rs = stmt.executeQuery();
        if (rs.first()) {
            /* We got SOMETHING */
            result = new ToDoList();
            result.setExpression(rs.getString(1));
            result.setTouchTime(rs.getLong(2));
            // Only the value 1 counts as locked; any other value reads as unlocked.
            result.setLocked(rs.getInt(3) == 1);
        }
        rs.close();
        stmt.close();

        return result;
    }

    /**
     * Sets locked field according to locked property.
     */
    public void updateToDo(JdbcConnectionPool pool) throws JdbcException {
        // update
        JdbcPreparedStatement update = pool.prepareStatement(updateStmt);
        // Every row with this expression and touchtime is changed, so rows that share both values
        // are locked or unlocked together.
        update.setString(1, locked ? "1" : "0");
        update.setString(2, expression);
        update.setLong(3, touchTime);
        update.executeUpdate();
        update.close();
    }

    /**
     * Delete ToDo from list.
     */
    public void deleteToDo(JdbcConnectionPool pool) throws JdbcException {
        // delete
        JdbcPreparedStatement delete = pool.prepareStatement(deleteStmt);
        // Removes every row with this expression and touchtime, which can be more than one.
        delete.setString(1, expression);
        delete.setLong(2, touchTime);
        delete.executeUpdate();
        delete.close();
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public void setTouchTime(long touchTime) {
        this.touchTime = touchTime;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getExpression() {
        return expression;
    }

    public long getTouchTime() {
        return touchTime;
    }

    public boolean getLocked() {
        return locked;
    }
}
