/*
 * Single-level cache plugin that wraps a UserRightsCache with no backing store, so every miss
 * reaches the caller as CacheFaultException. initialize only records the timeouts, converted from
 * seconds to milliseconds, and the global ignore-case flag. start builds the cache, and both
 * lookups and stores need start to have run first.
 */
package de.dalnenor.access.server.plugins.cache;

import de.dalnenor.access.common.cache.UserRightsCache;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.CachePluginIf;
import de.dalnenor.cache.CacheFaultException;
import de.dalnenor.xmlconfig.Configuration;

public class SimpleCache implements CachePluginIf {
  private static final String vcid =
    "$Id: SimpleCache.java,v 1.10 2003/04/13 20:28:01 maintainer Exp $";

  private static final String INVALIDATION_TIMEOUT = "InvalidationTimeout";
  private static final String LRU_TIMEOUT = "LRUTimeout";
  private static final String SLEEP_TIME = "SleepTime";

  private int invalidationTimeout;
  private int lruTimeout;
  private int sleepTime;
  private boolean running = true;
  private boolean ignoreCase;

  UserRightsCache cache = null;

  public void initialize(Configuration config) {
    invalidationTimeout =
      1000 * Integer.parseInt(config.getAttribute(INVALIDATION_TIMEOUT,
      "1800"));
    lruTimeout =
      1000 * Integer.parseInt(config.getAttribute(LRU_TIMEOUT, "1800"));
    sleepTime =
      1000 * Integer.parseInt(config.getAttribute(SLEEP_TIME, "10"));
    ignoreCase = AccessServer.getIgnoreCase();
  }

  public void start() {
    cache = new UserRightsCache(lruTimeout, invalidationTimeout, sleepTime);
  }

  public void addUserRight(String user, String expression, boolean isAllowed) {
    // When IgnoreCase is set, user and expression are lowercased on both store and lookup, so ABC
    // and abc share one entry.
    if (ignoreCase) {
      user = user.toLowerCase();
      expression = expression.toLowerCase();
    }
    cache.addUserRight(user, expression, isAllowed);
  }

  public boolean getUserRight(String user, String expression)
    throws CacheFaultException {
    if (ignoreCase) {
      user = user.toLowerCase();
      expression = expression.toLowerCase();
    }
    return cache.getUserRight(user, expression);
  }

  /**
   * Tolerates being called before start, when cache is still null.
   */
  public void shutdown() {
    if (cache != null) cache.shutdown();
  }

}
