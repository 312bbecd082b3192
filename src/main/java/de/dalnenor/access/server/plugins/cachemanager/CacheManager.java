/*
 * Plugin entry point for the cache manager. initialize reads the plugin configuration, falls back
 * to the server-wide LDAP configuration, exits the process on missing required settings, registers
 * JDBC drivers and opens one admin pool and one pool per cache database. It also builds a table
 * that maps the last two hex digits of an MD5 sum to a cache database index. start then creates
 * the error mailer and starts the to-do handler thread. The getters are how the handlers read the
 * shared settings and pools.
 */
package de.dalnenor.access.server.plugins.cachemanager;

import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.ThreadPluginIf;
import de.dalnenor.access.server.util.LdapUtil;
import de.dalnenor.jdbc.JdbcConnectionPool;
import de.dalnenor.jdbc.JdbcUtil;
import de.dalnenor.xmlconfig.Configuration;

import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

public class CacheManager implements ThreadPluginIf
{
    private static final String vcid = "$Id: CacheManager.java,v 1.26 2003/04/14 20:39:56 devuser Exp $";

    private static final String REPLICATION_FILE       = "ReplicationFile";
    private static final String REFRESH_INTERVAL       = "RefreshInterval";
    private static final String MD5PATTERN_LENGTH      = "Md5PatternLength";
    private static final String SMTP_SERVER            = "SMTPServer";
    private static final String SMTP_PORT              = "SMTPPort";
    private static final String SMTP_USER              = "SMTPUser";
    private static final String SMTP_PASSWORD          = "SMTPPassword";
    private static final String SMTP_MAIL_TO           = "SMTPMailTo";

    private static final String JDBC_DRIVER            = "ClassName";
    private static final String JDBC_URL               = "Url";
    private static final String JDBC_USERNAME          = "UserName";
    private static final String JDBC_PASSWORD          = "Password";
    private static final String JDBC_CONNECTIONS       = "Connections";

    private static final String JDBC_DRIVER_CONFIG     = "JdbcDriver";
    private static final String ADMIN_DATABASE_CONFIG  = "AdminDatabase";
    private static final String CACHE_DATABASE_CONFIG  = "CacheDatabase";

    private String  replicationFile       = null;
    /**
     * Milliseconds. The configuration gives seconds.
     */
    private int     refreshIntervall      = 10000;
    private String  smtpServer            = null;
    /**
     * A value of -1 is passed on to JavaMail, which then uses the default SMTP port.
     */
    private int     smtpPort              = -1;
    private String  smtpUser              = null;
    private String  smtpPassword          = null;
    private String  smtpMailTo            = null;

    private CacheToDoHandler      toDoHandler      = null;
    private CacheManagerErrorHandler errorHandler  = null;

    private Configuration      config            = null;
    private Configuration      adminDbConfig     = null;
    private Vector             cacheDbConfigVector = null;
    private Vector             jdbcConfigVector  = null;
   
    private JdbcConnectionPool adminPool         = null;
    private Vector             cachePools        = new Vector();

    /**
     * Maps each two-character lowercase hex string "00".."ff" to a cache database index. It is
     * filled by initializeCacheDb.
     */
    private Hashtable          md5PatternIndex   = new Hashtable();
    /**
     * The number of low bits of the last MD5 byte used to pick a database. The default of 0 sends
     * every sum to database 0.
     */
    private int                md5PatternLength  = 0;
   
    private Set userList = null;

    private Logger logger = Logger.getLogger(this.getClass());
    private LdapUtil ldapUtil = null;

    /**
     * Must run before start and before any getter is used. Any required setting that is missing
     * ends the JVM with status 1 instead of throwing.
     */
    public void initialize(Configuration config)
    {
        boolean cfgError = false;
        Configuration ldapConfig = null;

        this.config = config;

        if (config == null)
        {
            logger.fatal("No CacheManagerPlugin configuration found");
            cfgError = true;
        }
        else
        {
            // A plugin-local LdapConfig takes precedence, and the AccessServer-wide one is used
            // only if it is absent.
            ldapConfig = config.getSubConfiguration("LdapConfig");
        }
        
        if (ldapConfig == null)
        {
            ldapConfig = AccessServer.getSubConfiguration("LdapConfig");
        }
        
        if (ldapConfig == null)
        {
            logger.fatal("The CacheManagerPlugin can not work without a LDAP configuration");
            cfgError = true;
        }
        else
        {
            ldapUtil = new LdapUtil();
            ldapUtil.initialize(ldapConfig);
        }

        // The settings below all come from the plugin configuration.
        if (config == null)
        {
            System.exit(1);
        }
        
        Vector v = config.getSubConfigurations(ADMIN_DATABASE_CONFIG);
        if (v != null)
        {
            // Only the first AdminDatabase section is used; any others are ignored.
            adminDbConfig = (Configuration) v.get(0);
        }
        else
        {
            logger.fatal("No configuration for admin db found");
            cfgError = true;
        }

        cacheDbConfigVector = config.getSubConfigurations(CACHE_DATABASE_CONFIG);
        if (cacheDbConfigVector == null)
        {
            logger.fatal("No configuration for cache db found");
            cfgError = true;
        }
        
        replicationFile   = config.getAttribute(REPLICATION_FILE);
        // The interval is given in seconds: the default "10" becomes 10000 ms. A value that is not
        // numeric throws NumberFormatException out of initialize.
        refreshIntervall  = Integer.parseInt(config.getAttribute(REFRESH_INTERVAL, "10")) * 1000;
        md5PatternLength  = Integer.parseInt(config.getAttribute(MD5PATTERN_LENGTH, "0"));
        
        smtpServer        = config.getAttribute(SMTP_SERVER);
        smtpPort          = Integer.parseInt(config.getAttribute(SMTP_PORT, "-1"));
        smtpUser          = config.getAttribute(SMTP_USER);
        smtpPassword      = config.getAttribute(SMTP_PASSWORD);
        smtpMailTo        = config.getAttribute(SMTP_MAIL_TO);
        if (smtpServer == null || smtpMailTo == null)
        {
            logger.warn("No SMTP configuration found");
        }

        if (replicationFile == null || replicationFile.equals(""))
        {
            logger.fatal("No LDAP replication file configured");
            cfgError = true;
        }

        jdbcConfigVector  = config.getSubConfigurations(JDBC_DRIVER_CONFIG);
        if (jdbcConfigVector == null)
        {
            logger.fatal("No JDBC configuration found");
            cfgError = true;
        }

        if (cfgError)
        {
            System.exit(1);
        }
        // registering JDBC drivers
        try
        {
            JdbcUtil.registerJdbcDriver(jdbcConfigVector);
        }
        catch (Exception e)
        {
            logger.fatal("Error while registering JDBC driver", e);
            System.exit(1);
        }
        // Drivers must be registered before any pool is built, and the cache pools need
        // md5PatternLength, which is read above.
        initializeAdminDb();
        initializeCacheDb();
    }
    
    /**
     * The error handler is created before the to-do thread starts, so errorHandler() already
     * returns it once that thread runs.
     */
    public void start()
    {
        errorHandler = new CacheManagerErrorHandler(this);
        toDoHandler  = new CacheToDoHandler(this);
        toDoHandler.start();   
    }
    
    public void shutdown()
    {
        if (toDoHandler != null)
        {
            toDoHandler.shutdown();
        }
    }
    
    private void initializeAdminDb()
    {
        String  jdbcUrl         = adminDbConfig.getAttribute(JDBC_URL);
        String  jdbcUsername    = adminDbConfig.getAttribute(JDBC_USERNAME);
        String  jdbcPassword    = adminDbConfig.getAttribute(JDBC_PASSWORD);
        int     jdbcConnections = adminDbConfig.getIntAttribute(JDBC_CONNECTIONS);
                
        adminPool = new JdbcConnectionPool(jdbcUrl, jdbcUsername, jdbcPassword, jdbcConnections);
    }
    
    private void initializeCacheDb()
    {
        JdbcConnectionPool pool = null;
        Configuration      cfg  = null;

        // 2^md5PatternLength databases are needed. For example, length 2 needs at least 4 cache
        // database sections; extra sections still get pools and can be reached by index.
        int pattern = 1 << md5PatternLength;
        int iMax = cacheDbConfigVector.size();
                
        if (iMax < pattern)
        {
            logger.fatal("Not enough cache databases configured for md5PatternLength =  <" + 
                         md5PatternLength + ">.");
            System.exit(1);
        }
        
        for (int i = 0; i < iMax; i++)
        {
            cfg = (Configuration) cacheDbConfigVector.get(i);
            String  jdbcUrl         = cfg.getAttribute(JDBC_URL);
            String  jdbcUsername    = cfg.getAttribute(JDBC_USERNAME);
            String  jdbcPassword    = cfg.getAttribute(JDBC_PASSWORD);
            int     jdbcConnections = cfg.getIntAttribute(JDBC_CONNECTIONS);
                
            pool = new JdbcConnectionPool(jdbcUrl, jdbcUsername, jdbcPassword, jdbcConnections);
            // Pools are stored in configuration order, so index i is the i-th CacheDatabase
            // section.
            cachePools.add(i, pool);
        }

        int low, high;
        String key;
        Integer value;
        // For every byte value, the key is its two lowercase hex digits and the value is that byte
        // modulo pattern. With pattern 4, "ff" (255) maps to 3 and "0a" (10) maps to 2.
        for (int i = 0; i < 256; i++)
        {
            low   = i & 0x0F;
            high  = (i &0xF0) >> 4;
            key = "" + hexadecimal[high] + hexadecimal[low];
            value = new Integer(i%pattern);
            md5PatternIndex.put(key, value);
        }
    }
    
    protected CacheManagerErrorHandler errorHandler()
    {
        return errorHandler;
    }
    
    protected JdbcConnectionPool getAdminPool()
    {
        return adminPool;
    }
    
    protected int getCachePoolCount()
    {
        // Equals the number of pools built, because every configured cache database gets one.
        return cacheDbConfigVector.size();
    }
    
    protected JdbcConnectionPool getCacheConnectionPool(int dbnum)
    {
        return (JdbcConnectionPool)cachePools.get(dbnum);
    }

    /**
     * The sum must have at least two characters, and its last two must be lowercase hex. Otherwise
     * substring throws, or the lookup finds no entry and the unboxing throws.
     */
    protected JdbcConnectionPool getCacheConnectionPool(String md5sum)
    {
        String key = md5sum.substring(md5sum.length() - 2);
        int dbnum = ((Integer)md5PatternIndex.get(key)).intValue();
        
        return getCacheConnectionPool(dbnum);
    }

    protected String replicationFile()
    {
        return replicationFile;
    }

    protected int refreshIntervall()
    {
        return refreshIntervall;
    }
    
    protected String smtpServer()
    {
        return smtpServer;
    }

    protected int smtpPort()
    {
        return smtpPort;
    }

    protected String smtpUser()
    {
        return smtpUser;
    }

    protected String smtpPassword()
    {
        return smtpPassword;
    }

    protected String smtpMailTo()
    {
        return smtpMailTo;
    }
   
    protected LdapUtil getLdapUtil()
    {
        return ldapUtil;
    }
   
    /**
     * Lowercase digits, so the keys in md5PatternIndex match only lowercase MD5 strings.
     */
    private static final char[] hexadecimal =
    {   '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f' };

}
