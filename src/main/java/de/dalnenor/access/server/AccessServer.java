/*
 * Boots the access server from AccessServer.xml, located through FileSearch. main loads the
 * configuration, sets the global case and user-verification flags and configures logging. It then
 * builds the resolver, cache and thread plugins by reflection and starts the cache before the
 * thread plugins. All state is static, so plugins and evaluators read it back through the static
 * getters. The flags must be set before any plugin initializes, because plugins copy them at that
 * point; shutDown stops the plugins and then interrupts threads from the root thread group down.
 */
package de.dalnenor.access.server;

import de.dalnenor.access.server.api.AccessServerPluginIf;
import de.dalnenor.access.server.api.CachePluginIf;
import de.dalnenor.access.server.api.ResolverPluginIf;
import de.dalnenor.access.server.api.ThreadPluginIf;
import de.dalnenor.util.FileSearch;
import de.dalnenor.util.LogUtil;
import de.dalnenor.xmlconfig.Configuration;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AccessServer {
  private static final String vcid =
    "$Id: AccessServer.java,v 1.12 2003/04/14 20:05:01 maintainer Exp $";

  private static final String CONFIG_FILE = "AccessServer.xml";
  private static final String CONFIG_VAR_LOGLEVEL = "LogLevel";
  private static final String CONFIG_IGNORE_CASE = "IgnoreCase";
  private static final String CONFIG_VERIFY_USER = "VerifyUser";
  private static final String CONFIG_VAR_PLUGINCLASS = "PluginClass";
  // Configuration tags
  private static final String CONFIG_TCPSERVER = "TcpServer";
  private static final String CONFIG_LOGGER = "Logger";
  private static final String CONFIG_LDAPPLUGIN = "LdapPlugin";
  private static final String CONFIG_CACHEPLUGIN = "CachePlugin";
  private static final String CONFIG_THREADPLUGIN = "ThreadPlugin";
  private static final String CONFIG_RESOLVERPLUGIN = "ResolverPlugin";
  private static final String CONFIG_PLUGINCONFIG = "PluginConfig";

  /**
   * Set by main from the ResolverPlugin and CachePlugin sections and left null when a section is
   * absent, which shutDown and ExpressionEvaluator both check for.
   */
  private static CachePluginIf cachePlugin = null;
  private static ResolverPluginIf resolverPlugin = null;
  /**
   * Holds the ThreadPlugin instances in configuration order; main starts them and shutDown stops
   * them in that same order.
   */
  private static Vector threadPlugins = new Vector();
  private static boolean ignoreCase = false;
  private static boolean verifyUser = true;

  private static Configuration config = null;
  private static Logger logger = Logger.getLogger("AccessServer");

  private AccessServer() {
  }

  /**
   * Returns null after printing the search path when the file is not found; main treats null as no
   * configuration and loads nothing.
   */
  private static Configuration getConfiguration() throws Exception {
    Configuration result = null;
    String filename = FileSearch.search(CONFIG_FILE);
    if (filename == null)
      System.out.println("File <" + CONFIG_FILE + "> not found in <"
        + FileSearch.getSearchPathAsString() + ">");
    else
      result = Configuration.load(filename);
    return result;
  }

  /**
   * The PluginClass attribute must name a class with an accessible no-argument constructor, and
   * its PluginConfig subsection is passed to initialize before the caller casts the result to the
   * expected interface, so a wrong class surfaces as an exception caught in main.
   */
  private static AccessServerPluginIf loadPlugin(Configuration config)
    throws ClassNotFoundException, InstantiationException,
    IllegalAccessException {
    AccessServerPluginIf plugin = null;

    String pluginClass = config
      .getAttribute(CONFIG_VAR_PLUGINCLASS);
    Class c = Class.forName(pluginClass);
    plugin = (AccessServerPluginIf) c.newInstance();
    Configuration pluginCfg = config.getSubConfiguration(CONFIG_PLUGINCONFIG);
    plugin.initialize(pluginCfg);
    return plugin;
  }

  public static ResolverPluginIf getResolverPlugin() {
    return resolverPlugin;
  }

  public static CachePluginIf getCachePlugin() {
    return cachePlugin;
  }

  /**
   * Requires main to have loaded the configuration first, because config is null until then.
   */
  public static Configuration getSubConfiguration(String name) {
    return config.getSubConfiguration(name);
  }

  public static Vector getSubConfigurations(String name) {
    return config.getSubConfigurations(name);
  }

  public static void shutDown() {
    logger.info("Shutting down all threads.");
    if (cachePlugin != null)
      cachePlugin.shutdown();
    if (resolverPlugin != null)
      resolverPlugin.shutdown();

    for (Enumeration enumeration = threadPlugins.elements(); enumeration
      .hasMoreElements();)
      ((ThreadPluginIf) enumeration.nextElement()).shutdown();

    // Climbs to the root thread group so the interrupt reaches threads in every group below it,
    // not only in the caller's own group.
    Thread thread = Thread.currentThread();
    ThreadGroup tg = thread.getThreadGroup();
    while (tg.getParent() != null)
      tg = tg.getParent();
    tg.interrupt();
    logger.info("Done.");
  }

  public static void setIgnoreCase(boolean f) {
    ignoreCase = f;
  }

  public static boolean getIgnoreCase() {
    return ignoreCase;
  }

  public static void setVerifyUser(boolean f) {
    verifyUser = f;
  }

  public static boolean getVerifyUser() {
    return verifyUser;
  }

  public static void main(String[] args) {
    try {
      config = getConfiguration();
      Configuration subConfig;

      if (config != null) {

        // Read before any plugin is loaded, because DbCache and SimpleCache copy ignoreCase during
        // initialize.
        ignoreCase = config.getBooleanAttribute(CONFIG_IGNORE_CASE,
          false);
        verifyUser = config.getBooleanAttribute(CONFIG_VERIFY_USER,
          true);

        // A Logger subsection takes precedence; without one, the flat LogLevel attribute
        // configures logging.
        subConfig = config.getSubConfiguration(CONFIG_LOGGER);
        if (subConfig != null)
          LogUtil.init(subConfig, Level.DEBUG);
        else {
          String level = config.getAttribute(CONFIG_VAR_LOGLEVEL);
          LogUtil.init(level, Level.DEBUG);
        }

        if (config != null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Configuration:");
            config.printConfig();
          }
        }

        // Plugins are only constructed and initialized here, and no start call runs until every
        // configured plugin has loaded.
        subConfig = config.getSubConfiguration(CONFIG_RESOLVERPLUGIN);
        if (subConfig != null) {
          logger.info("Loading resolver plugin");
          resolverPlugin = (ResolverPluginIf) loadPlugin(subConfig);
        }
        subConfig = config.getSubConfiguration(CONFIG_CACHEPLUGIN);
        if (subConfig != null) {
          logger.info("Loading cache plugin");
          cachePlugin = (CachePluginIf) loadPlugin(subConfig);
        }

        Vector cfgVector = config.getSubConfigurations(CONFIG_THREADPLUGIN);
        if (cfgVector != null) {
          logger.info("Loading thread plugins");
          int iMax = cfgVector.size();
          for (int i = 0; i < iMax; i++) {
            ThreadPluginIf thread = (ThreadPluginIf) loadPlugin(
              (Configuration) cfgVector.get(i));
            threadPlugins.add(thread);
          }
        }

        // The cache starts first so its in-memory UserRightsCache exists before the thread plugins
        // begin running; its add and get methods dereference that store.
        if (cachePlugin != null)
          cachePlugin.start();
        for (Enumeration enumeration = threadPlugins.elements(); enumeration
          .hasMoreElements();)
          ((ThreadPluginIf) enumeration.nextElement()).start();

      } else
        System.out.println("No configuration read");
    } catch (Exception e) {
      // Any failure while loading or starting, including reflection and cast errors, only prints a
      // stack trace, and plugins that were already started keep running.
      e.printStackTrace(System.err);
    }
  }
}
