/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. Keeps one JNDI LdapContext to the first configured server
 * that answers, and opens it anew once it is refreshInterval ms old or opening it failed.
 */
package de.dalnenor.ldap;

import de.dalnenor.xmlconfig.Configuration;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class LdapConnectionManager {
  private Logger logger = Logger.getLogger(getClass());
  private final Vector serverConfigs;
  private final int timeout;
  private final int refreshInterval;
  private LdapContext context = null;
  private long openedAt;

  /**
   * @param serverConfigs Server elements with Url and optionally BindDN and Password
   * @param timeout connect timeout in ms, -1 for none
   */
  public LdapConnectionManager(Vector serverConfigs, int timeout, int refreshInterval) {
    this.serverConfigs = serverConfigs;
    this.timeout = timeout;
    this.refreshInterval = refreshInterval;
  }

  /** The kept context, or null when no server answers. */
  public synchronized LdapContext getContext() {
    if (context != null && System.currentTimeMillis() - openedAt < refreshInterval)
      return context;
    shutdown();
    for (int i = 0; i < serverConfigs.size() && context == null; i++) {
      Configuration cfg = (Configuration) serverConfigs.get(i);
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, cfg.getAttribute("Url"));
      if (cfg.getAttribute("BindDN") != null) {
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, cfg.getAttribute("BindDN"));
        env.put(Context.SECURITY_CREDENTIALS, cfg.getAttribute("Password", ""));
      }
      if (timeout >= 0)
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeout));
      try {
        context = new InitialLdapContext(env, null);
        openedAt = System.currentTimeMillis();
      } catch (NamingException e) {
        logger.error("Can't connect to LDAP server <" + cfg.getAttribute("Url") + ">: " + e);
      }
    }
    return context;
  }

  public synchronized void shutdown() {
    try {
      if (context != null)
        context.close();
    } catch (NamingException e) {
      logger.warn("Error while closing LDAP context", e);
    }
    context = null;
  }
}
