/*
 * Two-level cache of access answers. An in-memory UserRightsCache answers first; on a miss,
 * single-word expressions are looked up in one of several cache databases, chosen from the last
 * two hex characters of the expression's MD5 digest. initialize reads the timeouts and database
 * list, registers JDBC drivers and opens one connection pool per database, and it exits the
 * process on configuration errors. start must run before any lookup because it creates the
 * in-memory cache. Second-level hits are copied into the first level, while addUserRight writes
 * only to the first level.
 */
package de.dalnenor.access.server.plugins.cache;

import de.dalnenor.access.common.cache.UserRightsCache;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.CachePluginIf;
import de.dalnenor.access.server.util.Md5Cache;
import de.dalnenor.access.server.util.db.cachedb.CacheTable;
import de.dalnenor.access.server.util.db.cachedb.IndexTable;
import de.dalnenor.cache.CacheFaultException;
import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcException;
import de.dalnenor.jdbc.JdbcUtil;
import de.dalnenor.util.StringUtil;
import de.dalnenor.xmlconfig.Configuration;

import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class DbCache implements CachePluginIf {
  private static final String vcid =
    "$Id: DbCache.java,v 1.18 2003/04/14 20:39:18 maintainer Exp $";

  private static final String INVALIDATION_TIMEOUT = "InvalidationTimeout";
  private static final String LRU_TIMEOUT = "LRUTimeout";
  private static final String SLEEP_TIME = "SleepTime";
  private static final String MD5PATTERN_LENGTH = "Md5PatternLength";

  private static final String JDBC_DRIVER = "ClassName";
  private static final String JDBC_URL = "Url";
  private static final String JDBC_USERNAME = "UserName";
  private static final String JDBC_PASSWORD = "Password";
  private static final String JDBC_CONNECTIONS = "Connections";

  private static final String JDBC_DRIVER_CONFIG = "JdbcDriver";
  private static final String CACHE_DATABASE_CONFIG = "CacheDatabase";

  private static final char[] hexadecimal =
    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
   'f'};

  private Configuration config = null;
  private Vector cacheDbConfigVector = null;
  private Vector jdbcConfigVector = null;

  private Vector cachePools = new Vector();
  /**
   * Maps each two-character lowercase hex suffix, 00 through ff, to a pool index; filled by
   * initializeCacheDb.
   */
  private Hashtable md5PatternIndex = new Hashtable();
  /**
   * Number of low bits of the suffix byte used to pick a database, so at least 2 to this power
   * CacheDatabase sections are required.
   */
  private int md5PatternLength = 0;

  private int invalidationTimeout;
  private int lruTimeout;
  private int sleepTime;
  private boolean ignoreCase;

  private Logger logger = Logger.getLogger(this.getClass());

  UserRightsCache cache = null;

  public void initialize(Configuration config) {

    boolean cfgError = false;

    this.config = config;
    ignoreCase = AccessServer.getIgnoreCase();
    // Load timeouts and MD5 pattern length
    invalidationTimeout =
      1000 * Integer.parseInt(config.getAttribute(INVALIDATION_TIMEOUT,
      "1800"));
    lruTimeout =
      1000 * Integer.parseInt(config.getAttribute(LRU_TIMEOUT, "1800"));
    sleepTime =
      1000 * Integer.parseInt(config.getAttribute(SLEEP_TIME, "10"));
    md5PatternLength =
      Integer.parseInt(config.getAttribute(MD5PATTERN_LENGTH, "0"));

    // Load CacheDb configuration
    cacheDbConfigVector = config.getSubConfigurations(CACHE_DATABASE_CONFIG);
    if (cacheDbConfigVector == null) {
      logger.fatal("No configuration for cache db found");
      cfgError = true;
    }
    // Load JDBC configuration
    jdbcConfigVector = config.getSubConfigurations(JDBC_DRIVER_CONFIG);
    if (jdbcConfigVector == null) {
      logger.fatal("No JDBC configuration found");
      cfgError = true;
    }

    // Both sections are checked before exiting, so each missing one gets its own fatal log entry.
    if (cfgError) System.exit(1);

    // register JDBC drivers
    try {
      JdbcUtil.registerJdbcDriver(jdbcConfigVector);
    } catch (Exception e) {
      System.exit(1);
    }
    // Initialize caching databases
    initializeCacheDb();
  }

  public void start() {
    cache = new UserRightsCache(lruTimeout, invalidationTimeout, sleepTime);
  }

  public void shutdown() {
    if (cache != null) cache.shutdown();
  }

  public void addUserRight(String user, String expression, boolean isAllowed) {
    if (ignoreCase) {
      user = user.toLowerCase();
      expression = expression.toLowerCase();
    }
    cache.addUserRight(user, expression, isAllowed);
  }

  public boolean getUserRight(String user, String expression)
    throws CacheFaultException {
    JdbcConnectionPool pool;
    IndexTable index;
    boolean answer = false;

    // Lowercasing here and in addUserRight keeps keys consistent, so requests that differ only in
    // case share entries in both levels.
    if (ignoreCase) {
      user = user.toLowerCase();
      expression = expression.toLowerCase();
    }
    try {
      answer = cache.getUserRight(user, expression);
    } catch (CacheFaultException cfe) {
      pool = null;
      // Expressions that are not a single word bypass the databases and are reported as a miss so
      // the caller evaluates them: " group_a " passes, while "a and b" does not.
      try {

        // Only switch to second-level cache if expression matches
        if (!expression.matches("^\\s*([a-zA-Z0-9_]+)\\s*$"))
          throw new CacheFaultException();

        // switch to second-level cache
        boolean debug = logger.isDebugEnabled();
        if (debug) logger.debug("Start reading cache");
        // Digests are memoized in Md5Cache so repeated expressions skip rehashing.
        String md5 = Md5Cache.get(expression);
        if (md5 == null) {
          md5 = StringUtil.md5Sum(expression);
          Md5Cache.put(expression, md5);
        }
        pool = getCacheConnectionPool(md5);
        if (debug) logger.debug("Got pool");
        // No index row means the expression was never stored in that database, which is reported
        // as a miss.
        index = IndexTable.selectIndex(pool, md5);
        if (debug) logger.debug("Got index");
        if (index == null) throw new CacheFaultException();

        // hit
        if (debug) logger.debug("Requesting user");
        // The index row names the table holding this expression's answers, which is then searched
        // for the user.
        answer = CacheTable.searchCacheTable(pool, index.getTableName(), user);
        if (debug) logger.debug("got answer");
        // write the result into the 1st-level cache
        cache.addUserRight(user, expression, answer);
        if (debug) logger.debug("written into 1st-level cache");
      } catch (JdbcException se) {
        logger.error("SQL error while reading from cache db", se);
        throw new CacheFaultException();
      } catch (NoSuchAlgorithmException nsae) {
        logger.fatal("Initialisation of MD5 digest failed.", nsae);
        System.exit(1);
      }
    }
    return answer;
  }

  /**
   * Only the last two digest characters matter: with Md5PatternLength 2, a digest ending in 3e
   * (value 62) maps to 62 % 4 = 2, the third pool.
   */
  private JdbcConnectionPool getCacheConnectionPool(String md5sum) {

    String key = md5sum.substring(md5sum.length() - 2);
    int dbnum = ((Integer) md5PatternIndex.get(key)).intValue();
    logger.debug("DB = <" + dbnum + ">");
    return (JdbcConnectionPool) cachePools.get(dbnum);
  }

  /**
   * We determine the DB that corresponds to the given string.
   * @param md5sum the MD5 sum of the identifier we are looking up.
   * @return the index of the corresponding cache database
   */
  private int getDbNum(String md5sum) {
    String key = md5sum.substring(md5sum.length() - 2);
    return ((Integer) md5PatternIndex.get(key)).intValue();
  }

  /**
   * Initialization of CacheDb.
   */
  private void initializeCacheDb() {
    Configuration cfg;
    JdbcConnectionPool pool;
    String jdbcUrl;
    String jdbcUsername;
    String jdbcPassword;
    int jdbcConnections;

    pool = null;
    // Compute number of connection pools we are going to need.
    int pattern = 1 << md5PatternLength;
    int iMax = cacheDbConfigVector.size();
    if (iMax < pattern) {
      logger
        .fatal("Not enough cache databases configured for md5PatternLength = "
        + " <" + md5PatternLength + ">.");
      System.exit(1);
    }

    // Pools are added in configuration order, so index i in cachePools corresponds to the i-th
    // CacheDatabase section.
    for (int i = 0; i < iMax; i++) {
      cfg = (Configuration) cacheDbConfigVector.get(i);
      jdbcUrl = cfg.getAttribute(JDBC_URL);
      jdbcUsername = cfg.getAttribute(JDBC_USERNAME);
      jdbcPassword = cfg.getAttribute(JDBC_PASSWORD);
      jdbcConnections = cfg.getIntAttribute(JDBC_CONNECTIONS);

      pool = new JdbcConnectionPool(jdbcUrl, jdbcUsername, jdbcPassword,
        jdbcConnections);

      cachePools.add(i, pool);
    }
    // Set up MD5 pattern index.
    for (int i = 0; i < 256; i++) {
      int low = i & 0x0f;
      int high = (i & 0xf0) >> 4;
      String key = "" + hexadecimal[high] + hexadecimal[low];
      Integer value = new Integer(i % pattern);

      md5PatternIndex.put(key, value);
    }

  }

}
