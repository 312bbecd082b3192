package de.dalnenor.access.server.plugins.cachemanager;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.plugins.parser.Parser;
import de.dalnenor.access.server.util.LdapUtil;
import de.dalnenor.access.server.util.Md5Cache;
import de.dalnenor.access.server.util.db.PropertyTable;
import de.dalnenor.access.server.util.db.admindb.ToDoList;
import de.dalnenor.access.server.util.db.cachedb.CacheTable;
import de.dalnenor.access.server.util.db.cachedb.IndexTable;
import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcException;
import de.dalnenor.ldap.LdapGenericObject;
import de.dalnenor.util.StringUtil;

import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.log4j.Logger;


/**
 * Class CacheToDoHandler
 * 
 * extends Thread
 */
public class CacheToDoHandler extends Thread {
	
	
	//-----------------------------------------------------------------------------
	// Constants
	
	/** id for RCS */
	private static final String vcid = 
		"$Id: CacheToDoHandler.java,v 1.27 2003/04/14 20:41:09 devuser Exp $";
	
	private static final int sleepTime = 10000;
	
	
	//-----------------------------------------------------------------------------
	// Instance variables
	
	/** our debugging stuff */
	private Logger logger = Logger.getLogger(getClass());
	
	/** the admin connection pool */
	private JdbcConnectionPool adminPool = null;
	
	/** number of different cache pools */
	private int cachePoolCount;
	
	/** a reference to the manager */
	private CacheManager manager;
	
	/** the file handler thread */
	private CacheFileHandler fileHandler = null;
	
	/** the ldap utility */
	private LdapUtil ldapUtil = null;
	
	/** parameters for the ldap searches */
	private String ldapFormulaClass = null;
	private String ldapFormulaBase = null;
	private String ldapFormulaExpr = null;
	private String ldapCommonName = null;
	
	/** true as long as we are running */
	private boolean running = true;
	
	/** set to ignore case in queries */
	private boolean ignoreCase;
	
	
	//-----------------------------------------------------------------------------
	// Constructors
	
	/**
	 * Constructor CacheToDoHandler
	 * 
	 * @param manager my parent manager
	 */
	public CacheToDoHandler(CacheManager manager) {
		super();
		this.setName("CacheToDoHandler");
		this.manager = manager;
		this.ignoreCase = AccessServer.getIgnoreCase();
		
		// initialize ldap for group lookup
		this.ldapUtil = manager.getLdapUtil();
		
		// The LDAP search parameters are read once here; later changes in the LDAP utility are not
		// seen by this handler.
		ldapFormulaClass = ldapUtil.getLdapFormulaClass();
		ldapFormulaBase = ldapUtil.getLdapFormulaBase();
		ldapFormulaExpr = ldapUtil.getLdapExpression();
		ldapCommonName = ldapUtil.getLdapCommonName();
		
		fileHandler = new CacheFileHandler(manager);
	}
	
	
	//-----------------------------------------------------------------------------
	// Methods
	
	/**
	 * Method shutdown
	 * stops the thread
	 * 
	 */
	public void shutdown() {
		this.running = false;
		// Interrupting wakes the thread from any retry or pass sleep so it can see the cleared
		// running flag.
		this.interrupt();
		if (ldapUtil != null)
			ldapUtil.shutdown();
		if (fileHandler != null)
			fileHandler.shutdown();
	}
	
	/**
	 * Method initializeAdminDb
	 * 
	 * this method tries to connect to the admin database and
	 * to create the tables required for the admin database
	 *
 	 */
	private void initializeAdminDb() {
		this.createPropertyTable(this.adminPool);
		this.createToDoList(this.adminPool);
	}
	
	/**
	 * Method initializeCacheDb
	 * 
	 * this method tries to connect to all the cache databases and
	 * to create the tables required for the cache databases
	 *
 	 */
	private void initializeCacheDb() {
		this.cachePoolCount = this.manager.getCachePoolCount();
		for (int i = 0; i < cachePoolCount; i++) {
			JdbcConnectionPool pool = this.manager.getCacheConnectionPool(i);
			this.createPropertyTable(pool);
			this.createIndexTable(pool);
		}
	}
	
	/**
	 * Method createPropertyTable
	 * 
	 * @param pool connection pool to use
	 */
	private void createPropertyTable(JdbcConnectionPool pool) {
		boolean loop = false;
		// Retries every 60 seconds until the table exists or shutdown clears the running flag; an
		// interrupted sleep just re-checks the loop condition.
		do {
			try {
				if (PropertyTable.createPropertyTable(pool)) {
					this.logger.info("Table <properties> successfully created.");
				}
				loop = false;
			} catch(JdbcException e) {
				this.logger.error("SQL error while creating table <properties>", e);
				loop = true;
			}
			if (this.running && loop) {
				try {
					this.logger.info("Sleeping for 60 seconds");
					sleep(60000);
				} catch (InterruptedException ie) {
				}
			}
		} while (this.running && loop);
	}
	
	/**
	 * Method createIndexTable
	 * 
	 * @param pool connection pool to use
	 */
	private void createIndexTable(JdbcConnectionPool pool) {
		boolean loop = false;
		do {
			try {
				if (IndexTable.createIndexTable(pool)) {
					this.logger.info("Table <indextable> successfully created.");
				}
				loop = false;
			} catch(JdbcException e) {
				this.logger.error("SQL error while creating table <indextable>", e);
				loop = true;
			}
			if (this.running && loop) {
				try {
					this.logger.info("Sleeping for 60 seconds");
					sleep(60000);
				} catch (InterruptedException ie) {
				}
			}
		} while (this.running && loop);
	}
	
	/**
	 * Method createToDoList
	 * 
	 * @param pool connection pool to use
	 */
	private void createToDoList(JdbcConnectionPool pool) {
		boolean loop = false;
		do {
			try {
				if (ToDoList.createToDoList(pool)) {
					this.logger.info("Table <todolist> successfully created.");
				}
				loop = false;
			} catch(JdbcException e) {
				this.logger.error("SQL error while creating table <todolist>", e);
				loop = true;
			}
			if (this.running && loop) {
				try {
					this.logger.info("Sleeping for 60 seconds");
					sleep(60000);
				} catch (InterruptedException ie) {
				}
			}
		} while (this.running && loop);
	}
	
	/**
	 * Method buildToDoList
	 * 
	 * this method scans the ldap directory 
	 * builds union of groups
	 * 
	 * @param searchBase base for search
	 * @param filter ldap filter 
	 * @param attr LDAP seeked attribute
	 * 
	 * @return a Set of all Strings found under <I>attr</I>
	 * 
	 * @exception NamingException 
	 */
	private Set buildToDoList(String searchBase, String filter, String attr) throws NamingException {
		// The set drops names repeated across entries, and every value of a multi-valued attribute
		// is added.
		HashSet result = new HashSet();
		
		long t = System.currentTimeMillis();
		String[] attrs = new String[] {attr};
		Vector v = this.ldapUtil.search(searchBase, filter, attrs);
		int iMax = v.size();
		for (int i = 0; i < iMax; i++) {
			LdapGenericObject o = (LdapGenericObject) v.get(i);
			Vector cn = o.getAttribute(attr);
			int jMax = cn.size();
			for (int j = 0; j < jMax; j++) {
				result.add(cn.get(j));
			}
		}
		t = System.currentTimeMillis() - t;
		this.logger.info(result.size() + " entries found, " + t + " ms");
		
		return result;
	}
	
	/**
	 * Method writeToDoList
	 * 
	 * write all entries of the expressions, which
	 * contain a formula for a group, in the todo list
	 * 
	 * @param pool a database
	 * @param set a set of Strings of all found expressions
	 * 
	 * @exception JdbcException
	 */
	private void writeToDoList(JdbcConnectionPool pool, Set set) throws JdbcException {
		long t = System.currentTimeMillis();
		ToDoList.fillToDoList(pool, set);
		t = System.currentTimeMillis() - t;
		this.logger.info(set.size() + " results written, " + t + " ms");
	}
	
	/**
	 * Method fillToDoList
	 * 
	 * This method reads all entries in ldap directory which
	 * contain a Group.
	 * 
	 * The strings of all these entries are saved in an own table
	 * There is to prevent against searching the ldap directory 
	 * more than one time.
	 * 
	 * The entries in this table are used to look for all other
	 * entries which contain a pointer to these entries.
	 * 
	 */
	private void fillToDoList() {
		boolean loop = true;
		do { 
			try {
				// The initial LDAP read happens only once per admin database; a missing property
				// is treated as "false".
				if (PropertyTable.selectProperty(adminPool, "InitialReadCompleted", "false").equals("false")) {
					this.logger.info("Reading LDAP group list");
					String filter = "(& (cn=*)(objectClass=" + ldapUtil.getLdapGroupClass() + "))";
					Set result = buildToDoList(ldapUtil.getLdapGroupBase(), filter, ldapUtil.getLdapCommonName());
					this.writeToDoList(this.adminPool, result);
					
					this.logger.info("Reading LDAP formula list");
					filter = "(& (cn=*)(objectClass=" + ldapUtil.getLdapFormulaClass() + "))"; 
					result = buildToDoList(ldapUtil.getLdapFormulaBase(), filter, ldapUtil.getLdapCommonName());
					this.writeToDoList(this.adminPool, result);
					
					// Written only after both lists are stored, so a failure in either list
					// repeats the whole read on the next attempt, including the group list.
					PropertyTable.writeProperty(adminPool, "InitialReadCompleted", "true");
				} 
				loop = false;
			} catch (JdbcException e) {
				logger.fatal("SQL error while filling todolist", e);
				loop = true;
			} catch (NamingException e) {
				logger.fatal("LDAP error while filling todolist", e);
				loop = true;
			}
			// Retries every 60 seconds until the read succeeds or shutdown clears the running
			// flag.
			if (this.running && loop) {
				try {
					this.logger.info("Sleeping for 60 seconds");
					sleep(60000);
				} catch (InterruptedException ie) {
				}
			}
		} while (loop && this.running);
	}
	
	/**
	 * Method nextTableName
	 * 
	 * This method computes the next table name using the property database
	 * of one cache database pool
	 * 
	 * @param pool the database connection pool
	 * 
	 * @return the next table name
	 * 
	 * @exception JdbcException
	 */
	private String nextTableName(JdbcConnectionPool pool) throws JdbcException {
		String s = null;
		long tn = 1;
		
		s = PropertyTable.selectProperty(pool, "tablenumber");
		
		// The first call on a pool finds no "tablenumber" property, stores "1" and uses tn = 1;
		// later calls increment the stored value, so each call returns a new name.
		if (s != null) {
			tn = Long.parseLong(s);
			tn++;
			s = String.valueOf(tn);
			PropertyTable.updateProperty(pool, "tablenumber", s);
		} else {
			PropertyTable.insertProperty(pool, "tablenumber", "1");
		}
		
		// Pads the counter to ten digits and keeps the last ten, so a stored value of 41 becomes
		// 42 and yields "T0000000042"; a missing property yields "T0000000001".
		s = "0000000000" + tn;
		
		return "T" + s.substring(s.length() - 10);
	}
	
	/**
	 * Method escapeFilterValue
	 * 
	 * escapes the special characters of a value used inside an ldap filter
	 * 
	 * @param value the raw value
	 * 
	 * @return the escaped value
	 */
	private static String escapeFilterValue(String value) {
		// A null value is returned as null without escaping.
		if (value == null)
			return value;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*':  sb.append("\\2a"); break;
				case '(':  sb.append("\\28"); break;
				case ')':  sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default:   sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Method searchReferences
	 * 
	 * @param expression the expression to look for
	 * 
	 * @return the list of entries which contain this expression
	 * 
	 * @exception NamingException
	 */
	private Set searchReferences(String expression) throws NamingException {
		HashSet result = new HashSet();
		// The expression is escaped and placed between wildcards, so any formula containing it as
		// a substring matches, for example "a(b" becomes "*a\28b*".
		String filter = "(& (" + ldapFormulaExpr + "=*" + escapeFilterValue(expression) + "*)" 
			+ "(objectClass=" + ldapFormulaClass + "))";
		
		long t = System.currentTimeMillis();
		Vector v = ldapUtil.search(ldapFormulaBase, filter, new String[] {ldapCommonName});
		t = System.currentTimeMillis() - t;
		int iMax = v.size();
		for (int i = 0; i < iMax; i++) {
			LdapGenericObject o = (LdapGenericObject) v.get(i);
			Vector m = o.getAttribute(ldapCommonName);
			int jMax = m.size();
			for (int j = 0; j < jMax; j++) {
				String cn = (String) m.get(j);
				result.add(cn);
			}
		}
		return result;
	}
	
	/**
	 * Method collectReferences
	 * 
	 * search all recursive references for an expression
	 * 
	 * @param expression the expression to look for
	 * 
	 * @return a list of expressions, which refer to this one
	 * 
	 * @exception JdbcException
	 * @exception NamingException
	 * @exception CacheManagerException
	 * 
	 * @see CacheManagerException
	 */
	private Vector collectReferences(String expression) throws NamingException,
		JdbcException, CacheManagerException {
		long t = System.currentTimeMillis();
		Vector result = new Vector(searchReferences(expression));
		
		if (result.contains(expression)) {
			throw new CacheManagerException("Found circular reference inside expression <" +
				expression + ">");
		}
		
		// The bound is re-read on every pass because references found here are appended to the
		// vector being walked, which yields the full transitive set of referencing formulas,
		// breadth first.
		for (int i = 0; i < result.size(); i++) {
			String expr = (String) result.get(i);
			Set r = searchReferences(expr);
			Iterator iterator = r.iterator();
			while (iterator.hasNext()) {
				String s = (String) iterator.next();
				if (s.equalsIgnoreCase(expression)) {
					throw new CacheManagerException("Found circular reference to expression <" +
						expression + "> in expression <" + expr + ">");
				}
				// Skips names already collected, so a formula reachable along several paths is
				// searched only once.
				if (!result.contains(s)) {
					result.add(s);
				}
			}
		}
		
		t = System.currentTimeMillis() - t;
		this.logger.info(result.size() + " references to <" + expression + "> found, " + t + " ms");
		
		return result;
	}
	
	/**
	 * Method touchReferences
	 * 
	 * write a todo list entry for all formulas which refer to it
	 * 
	 * @param expression the changed formula
	 * @param references a vector of all formulas which refer to the changed formula
	 * 
	 * @exception JdbcException
	 * @exception CacheManagerException
	 */
	private void touchReferences(String expression, Vector references) throws NamingException,
		JdbcException, CacheManagerException {
		
		int iMax = references.size();
		for (int i = 0; i < iMax; i++) {
			String cn = (String) references.get(i);
			this.logger.info("References to <" + expression  + "> found in <" + cn + ">");

			ToDoList todo = new ToDoList(cn, System.currentTimeMillis(), false);
			todo.insertToDo(this.adminPool);
		}
	}
	
	/**
	 * Method updateCache
	 * 
	 * this method evaluates one formula and writes the result in the
	 * cache database. If the index entry of the cache has changed since
	 * the todo list touch time, no changes take place. If the result has
	 * zero entries, the cache is deleted.
	 * 
	 * @param expression the expression to work on
	 * @param touchTime the touch time of the todo entry
	 * 
	 * @exception JdbcException
	 * @exception ParserException
	 */
	private void updateCache(String expression, long touchTime) throws JdbcException, ParserException {
		try {
			// Lowercasing happens before hashing, so the same formula in any case maps to the same
			// MD5 key and cache pool.
			if (this.ignoreCase)
				expression = expression.toLowerCase();
			
			long time = System.currentTimeMillis();
			String md5 = Md5Cache.get(expression);
			if (md5 == null) {
				md5 = StringUtil.md5Sum(expression);
				Md5Cache.put(expression, md5);
			}
			Parser p = new Parser();
			p.setReturnEmptySets(true);
			Set s = p.evaluateExpression(expression);
			JdbcConnectionPool cachePool = this.manager.getCacheConnectionPool(md5);
			IndexTable index = IndexTable.selectIndex(cachePool, md5);
			// A null or empty result removes the index entry and its table instead of storing an
			// empty cache.
			if ((s != null) && (s.size() > 0)) {
				if ((index != null) && (index.getCreationTime() > touchTime)) {
					// the cache is uptodate -> do nothing
					this.logger.info("Cache for <" + expression + "> is uptodate");
				} else {
					// compute new table name and create new cache table
					String name = nextTableName(cachePool);
					CacheTable.createCacheTable(cachePool, name);
					
					// insert results in cache table
					long t = System.currentTimeMillis();
					CacheTable.insertCacheTable(cachePool, name, s, this.ignoreCase);
					t = System.currentTimeMillis() - t;
					this.logger.info(s.size() + " records written to table <" + name + ">, " + t + " ms");
					
					if (index != null) {
						// fetch old table name
						String oldTable = index.getTableName();
						
						// update index and drop old table
						index.setTableName(name);
						index.setCreationTime(time);
						index.updateIndex(cachePool);
						CacheTable.dropCacheTable(cachePool, oldTable);
					} else {
						// insert index with table name
						index = new IndexTable(md5, name, time);
						index.insertIndex(cachePool);
					}
				}
			} else {
				if (index != null) {
					// fetch old table name
					String oldTable = index.getTableName();
					
					// remove index and drop old table
					index.deleteIndex(cachePool);
					CacheTable.dropCacheTable(cachePool, oldTable);
				} 
			}
		} catch (NoSuchAlgorithmException nsae) {
			logger.fatal("Initialisation of MD5 digest failed.",nsae);
			// Without an MD5 digest no cache key can be computed, so the server stops.
			System.exit(1);
		}
	}
	
	
	//-----------------------------------------------------------------------------
	// The thread's run() method
	
	/** 
	 * Method run
	 * 
	 * the main loop of the todo list handler
	 */
	public void run() {
		
		this.cachePoolCount = this.manager.getCachePoolCount();
		this.adminPool = this.manager.getAdminPool();
		
		this.initializeAdminDb();
		this.initializeCacheDb();
		this.fillToDoList();
		this.fileHandler.start();
		
		while (this.running) {
			try {
				boolean loop = true;
				do {
					ToDoList todo = ToDoList.selectToDo(this.adminPool);
					if (todo != null) {
						String expression = todo.getExpression();
						this.logger.info("Found expr=<" + expression + ">");
						
						// The entry is marked locked and written back before the slow LDAP and
						// cache work starts.
						todo.setLocked(true);
						todo.updateToDo(this.adminPool);
						
						try {
							// References are collected before the cache is rebuilt, and a circular
							// reference aborts both the rebuild and the touching of dependents.
							Vector references = collectReferences(expression);
							updateCache(expression, todo.getTouchTime());
							touchReferences(expression, references);
						} catch (CacheManagerException cme) {
							String msg = "Circular reference error in <" + expression + ">: " + cme.getMessage();
							logger.fatal(msg);
							this.manager.errorHandler().sendMail(msg);
						} catch (ParserException pe) {
							String msg = "Parser error in <" + expression + ">: " + pe.getMessage();
							logger.fatal(msg);
							this.manager.errorHandler().sendMail(msg);
						}
							
						// Reached after success or after a circular-reference or parser error, so
						// such an entry is removed rather than retried; any other exception skips
						// this line and falls to the outer handler with the entry still in the
						// list.
						todo.deleteToDo(this.adminPool);
					} else {
						loop = false;
					}
				} while (loop);
				
				// the unused tables are deleted after each pass over the todo list
				for (int i = 0; i < cachePoolCount; i++)
					CacheTable.dropLostTables(this.manager.getCacheConnectionPool(i));
				
				try {
					if (this.running)
						Thread.sleep(sleepTime);
				} catch (InterruptedException ie) {
				}
			} catch (Exception e) {
				// Any other error ends the current pass; the loop sleeps and starts a new pass
				// while running.
				this.logger.error("Cought error while trying to read <todotable>", e);
				try {
					if (this.running)
						Thread.sleep(sleepTime);
				} catch (InterruptedException ie) {
				}
			}
		}
		
		this.running = false;
	}
}
