/*
 * Holds the LDAP settings of the access server and runs subtree searches through a connection
 * manager. initialize reads the object classes, search bases, attribute names, root DN and server
 * sub-configurations. It stops the process if any of these is missing and otherwise builds the
 * connection manager, so it must be called before search. search takes a context from the manager,
 * runs the query and wraps each hit with its attributes. The getters return the configured values
 * unchanged.
 */
package de.dalnenor.access.server.util;

import de.dalnenor.ldap.LdapConnectionManager;
import de.dalnenor.ldap.LdapGenericObject;
import de.dalnenor.xmlconfig.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

public class LdapUtil
{
  private static final String vcid = "$Id: LdapUtil.java,v 1.14 2003/04/13 20:16:42 devel Exp $";

  private static final String REFRESH_INTERVAL = "RefreshInterval";

  private static final String ROOT_DN = "RootDN";

  private static final String SERVER_CONFIG = "Server";

  private static final String LDAP_PERSON_CLASS = "LdapPersonClass";
  private static final String LDAP_GROUP_CLASS = "LdapGroupClass";
  private static final String LDAP_FORMULA_CLASS = "LdapFormulaClass";

  private static final String LDAP_PERSON_BASE = "LdapPersonSearchBase";
  private static final String LDAP_GROUP_BASE = "LdapGroupSearchBase";
  private static final String LDAP_FORMULA_BASE = "LdapFormulaSearchBase";

  private static final String LDAP_EXPRESSION_FIELD = "LdapExpressionField";
  private static final String LDAP_COMMONNAME_FIELD = "LdapCommonNameField";
  private static final String LDAP_USERID_FIELD = "LdapUserIdField";
  private static final String LDAP_MEMBERUSERID_FIELD = "LdapMemberUserIdField";

  private Logger logger = Logger.getLogger(getClass());

  private LdapConnectionManager connectionManager = null;

  private Configuration config = null;

  /**
   * Read from RefreshInterval with a default of "60000" and passed to the connection manager.
   */
  private int refreshIntervall;

  private String ldapPersonClass = null;
  private String ldapGroupClass = null;
  private String ldapFormulaClass = null;

  private String ldapPersonBase = null;
  private String ldapGroupBase = null;
  private String ldapFormulaBase = null;

  private String ldapExpressionField = null;
  private String ldapCommonNameField = null;
  private String ldapUserIdField = null;
  private String ldapMemberUserIdField = null;

  private String rootDN = null;

  boolean running = true;

  public void initialize(Configuration config)
  {
    boolean cfgError = false;
    this.config = config;

    // Integer.parseInt throws NumberFormatException when the attribute is not a decimal integer,
    // and that happens before any of the checks below run.
    this.refreshIntervall = Integer.parseInt(config.getAttribute(REFRESH_INTERVAL, "60000"));

    this.ldapPersonClass = config.getAttribute(LDAP_PERSON_CLASS);
    this.ldapGroupClass = config.getAttribute(LDAP_GROUP_CLASS);
    this.ldapFormulaClass = config.getAttribute(LDAP_FORMULA_CLASS);

    this.ldapPersonBase = config.getAttribute(LDAP_PERSON_BASE);
    this.ldapGroupBase = config.getAttribute(LDAP_GROUP_BASE);
    this.ldapFormulaBase = config.getAttribute(LDAP_FORMULA_BASE);

    this.ldapExpressionField = config.getAttribute(LDAP_EXPRESSION_FIELD);
    this.ldapCommonNameField = config.getAttribute(LDAP_COMMONNAME_FIELD);
    this.ldapUserIdField = config.getAttribute(LDAP_USERID_FIELD);
    this.ldapMemberUserIdField = config.getAttribute(LDAP_MEMBERUSERID_FIELD);

    this.rootDN = config.getAttribute(ROOT_DN);

    // A null result here counts as missing configuration in the checks below.
    Vector serverConfig = config.getSubConfigurations(SERVER_CONFIG);

    // Every required value is checked before exiting, so all missing settings are logged in one
    // run rather than only the first.
    if (this.ldapPersonClass == null) {
      this.logger.fatal("No LDAP person class configuration found");
      cfgError = true;
    }

    if (this.ldapGroupClass == null) {
      this.logger.fatal("No LDAP group class configuration found");
      cfgError = true;
    }

    if (this.ldapFormulaClass == null) {
      this.logger.fatal("No LDAP formula class configuration found");
      cfgError = true;
    }

    if (this.ldapPersonBase == null) {
      this.logger.fatal("No LDAP person search base configuration found");
      cfgError = true;
    }

    if (this.ldapGroupBase == null) {
      this.logger.fatal("No LDAP group search base configuration found");
      cfgError = true;
    }

    if (this.ldapFormulaBase == null) {
      this.logger.fatal("No LDAP formula search base configuration found");
      cfgError = true;
    }

    if (this.ldapExpressionField == null) {
      this.logger.fatal("No LDAP expression field name configuration found");
      cfgError = true;
    }

    if (this.ldapCommonNameField == null) {
      this.logger.fatal("No LDAP common name field name configuration found");
      cfgError = true;
    }

    if (this.ldapUserIdField == null) {
      this.logger.fatal("No LDAP user id field name configuration found");
      cfgError = true;
    }

    if (this.ldapMemberUserIdField == null) {
      this.logger.fatal("No LDAP member user id field name configuration found");
      cfgError = true;
    }

    if (this.rootDN == null) {
      this.logger.fatal("No LDAP root DN configuration found");
      cfgError = true;
    }

    if (serverConfig == null) {
      this.logger.fatal("No Configuration for LDAP server found!");
      cfgError = true;
    }
    // Exits the JVM with status 1 instead of throwing, so a caller never holds an instance that
    // failed these checks.
    if (cfgError) System.exit(1);

    // Built only after all the checks pass. shutdown tests it for null because initialize may
    // never have run.
    this.connectionManager = new LdapConnectionManager(serverConfig, -1, this.refreshIntervall);
  }

  public void shutdown() {
    this.running = false;
    if (this.connectionManager != null) this.connectionManager.shutdown();
  }

  public String getLdapPersonBase() {
    return this.ldapPersonBase;
  }

  public String getLdapPersonClass() {
    return this.ldapPersonClass;
  }

  public String getLdapFormulaBase() {
    return this.ldapFormulaBase;
  }

  public String getLdapFormulaClass() {
    return this.ldapFormulaClass;
  }

  public String getLdapGroupBase() {
    return this.ldapGroupBase;
  }

  public String getLdapGroupClass() {
    return this.ldapGroupClass;
  }

  /**
   * Returns the value of the LdapExpressionField setting.
   */
  public String getLdapExpression() {
    return this.ldapExpressionField;
  }

  public String getLdapCommonName() {
    return this.ldapCommonNameField;
  }

  public String getLdapUserId() {
    return this.ldapUserIdField;
  }

  /**
   * Returns the value of the LdapMemberUserIdField setting.
   */
  public String getLdapGroupMember() {
    return this.ldapMemberUserIdField;
  }

  private LdapContext getContext() {
    return this.connectionManager.getContext();
  }

  /**
   * Returns the raw JNDI enumeration for filter under searchBase, or under rootDN when searchBase
   * is null. A null context fails here with a NamingException.
   */
  private NamingEnumeration searchEnumeration(DirContext context, String searchBase, String filter, String[] attrs) throws NamingException
  {
    if (searchBase == null) searchBase = this.rootDN;
    if (context == null) throw new NamingException("Context is invalid");
    // The controls ask for subtree scope with a count limit and time limit of 0, which JNDI treats
    // as no limit. Only attrs are returned, result objects are returned so each hit carries a
    // context, and links are dereferenced.
    return context.search(searchBase, filter, new SearchControls(SearchControls.SUBTREE_SCOPE, 0L, 0, attrs, true, true));
  }

  /**
   * Turns a search into a Vector holding one LdapGenericObject per entry. Each object gets the
   * entry's context, its name as given in the result, the search base and the returned attributes.
   */
  private Vector searchVector(DirContext context, String searchBase, String filter, String[] attrs) throws NamingException
  {
    // objectClass is always requested in addition to the given attributes
    List l = new ArrayList(Arrays.asList(attrs));
    l.add("objectClass");
    // The list has one more element than attrs, so toArray allocates a new array and the caller's
    // array stays unchanged. For example, {"cn","uid"} becomes {"cn","uid","objectClass"}.
    attrs = (String[])l.toArray(attrs);
    NamingEnumeration ne = searchEnumeration(context, searchBase, filter, attrs);
    Vector result = new Vector();
    try {
      while (ne.hasMore()) {
        SearchResult sr = (SearchResult)ne.next();
        // This cast relies on the return-object flag set in the search controls.
        LdapGenericObject o = new LdapGenericObject((LdapContext)sr.getObject(), sr.getName(), searchBase);
        o.setAttributes(sr.getAttributes());
        result.add(o);
      }
    } finally {
      // Runs even if iteration throws, so the enumeration is never left open.
      ne.close();
    }
    return result;
  }

  /**
   * Takes a context from the connection manager on each call. A null searchBase means the root DN.
   */
  public Vector search(String searchBase, String filter, String[] attrs) throws NamingException {
    return searchVector(this.connectionManager.getContext(), searchBase, filter, attrs);
  }
}
