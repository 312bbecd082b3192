package de.dalnenor.access.server.plugins.parser;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.CachePluginIf;
import de.dalnenor.access.server.api.ParserStackIf;
import de.dalnenor.access.server.api.ResolverPluginIf;
import de.dalnenor.access.server.util.LdapUtil;
import de.dalnenor.cache.CacheFaultException;
import de.dalnenor.ldap.LdapGenericObject;
import de.dalnenor.xmlconfig.Configuration;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Parses a formatted expression stored in a LDAP database.
 */
public class LdapResolver implements ResolverPluginIf
{
  private static final String  vcid = "$Id: LdapResolver.java,v 1.26 2003/04/14 19:19:24 builder Exp $";

  private Logger               logger            = Logger.getLogger(getClass());
  private String               ldapGroupClass    = null;
  private String               ldapGroupBase     = null;
  private String               ldapGroupMember   = null;
  private String               ldapFormulaClass  = null;
  private String               ldapFormulaBase   = null;
  private String               ldapFormulaExpr   = null;

  private String               ldapPersonClass   = null;
  private String               ldapPersonBase    = null;
  private String               ldapUserId        = null;

  private LdapUtil             ldapUtil          = null;
  private boolean              verifyUser        = false;

  public LdapResolver()
  {
  }

  public void initialize( Configuration config )
  {
    Configuration ldapConfig = null;

    // Sets the server-wide ignore-case flag, which other plugins read through
    // AccessServer.getIgnoreCase().
    AccessServer.setIgnoreCase(true);
    verifyUser = AccessServer.getVerifyUser();

    // The plugin's own LdapConfig takes precedence; the server-wide one is only a fallback.
    if ( config != null ) ldapConfig = config.getSubConfiguration("LdapConfig");

    if ( ldapConfig == null )
      ldapConfig = AccessServer.getSubConfiguration("LdapConfig");

    // Without either configuration the whole process exits.
    if ( ldapConfig == null )
    {
      logger.fatal("The LdapResolver can not work without a LDAP configuration");
      System.exit(1);
    }
    else
    {
      ldapUtil = new LdapUtil();
      ldapUtil.initialize(ldapConfig);
      ldapGroupClass   = ldapUtil.getLdapGroupClass();
      ldapGroupBase    = ldapUtil.getLdapGroupBase();
      ldapGroupMember  = ldapUtil.getLdapGroupMember();
      ldapFormulaClass = ldapUtil.getLdapFormulaClass();
      ldapFormulaBase  = ldapUtil.getLdapFormulaBase();
      ldapFormulaExpr  = ldapUtil.getLdapExpression();

      ldapPersonClass  = ldapUtil.getLdapPersonClass();
      ldapPersonBase   = ldapUtil.getLdapPersonBase();
      ldapUserId       = ldapUtil.getLdapUserId();
    }
  }

  public void shutdown()
  {
    // ldapUtil stays null when initialize was never called.
    if (ldapUtil != null)
      ldapUtil.shutdown();
  }

  public void start()
  {
  }

  /**
   * Escapes the characters that have a special meaning in a LDAP search filter.
   */
  private static String escapeFilterValue( String value )
  {
    if ( value == null )
      return null;
    StringBuffer sb = new StringBuffer();
    for ( int i = 0; i < value.length(); i++ )
    {
      char ch = value.charAt(i);
      switch ( ch )
      {
        // Each special character becomes a backslash and two hex digits, so "a*b" becomes "a\2ab".
        // The input is read in one pass, so backslashes added here are never escaped again.
        case '\\': sb.append("\\5c"); break;
        case '*':  sb.append("\\2a"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * Evaluates an expression stored as attribute (ldapFormulaExpr) within an object set, described by the ldapFormulaClass and ldapFormulaBase.
   * @param argStack The evaluation stack.
   * @param name The name (an unique user id) that should be used.
   * @return A {@link java.util.Set} of users matching the described expressions.
   */
  private Set evaluateLdapExpression( ParserStackIf argStack, String name ) throws NamingException, ParserException
  {
    Set result = null;

    String expression = (String)argStack.peek();
    // The expression text is escaped so that characters such as "*" match literally instead of
    // acting as wildcards.
    String filter = "(& (cn=" + escapeFilterValue(expression) + ")(objectClass=" + ldapFormulaClass + "))";
    Vector v = ldapUtil.search(ldapFormulaBase,filter,new String[] {ldapFormulaExpr});

    // No matching formula object leaves the result null. A formula object without an expression
    // value yields an empty set.
    if ( v.size() > 0 )
    {
      Vector m = ((LdapGenericObject)v.get(0)).getAttribute(ldapFormulaExpr);
      if ( m != null && m.size() > 0)
      {
        // Names inside the stored formula are resolved through this resolver again. pushArgument
        // throws ParserException if the formula text is already on the stack.
        Parser p = new Parser(this);
        argStack.pushArgument(m.get(0));
        result = p.evaluate(argStack,name);
        // Restores the caller's expression to the top of the stack.
        argStack.pop();
      }
      else
      {
        result = new HashSet();
      }
    }
    return result;
  }

  /**
   * Resolves an expression.
   * @param argStack The evaluation stack.
   * @return A {@link java.util.Set} of users matching the described expression.
   */
  public Set resolve(ParserStackIf argStack) throws ParserException
  {
    Set result = null;

    try
    {
      String expression = (String)argStack.peek();
      String filter = "(& (cn=" + escapeFilterValue(expression) + ")(objectClass=" + ldapGroupClass + "))";
      Vector v = ldapUtil.search(ldapGroupBase,filter,new String[] {ldapGroupMember});
      // Only the first matching group is used. A group without a member attribute yields an empty
      // set.
      if ( v.size() > 0 )
      {
        Vector m = ((LdapGenericObject)v.get(0)).getAttribute(ldapGroupMember);
        if ( m != null )
        {
          result = new HashSet(m);
        }
        else
        {
          result = new HashSet();
        }
      }
      // No group of that name exists, so the name is tried as a stored formula.
      if ( result == null )
      {
        // With no name given, every name inside the formula resolves to its full member set.
        result = evaluateLdapExpression( argStack, null );
      }
    }
    catch ( NamingException ne )
    {
      // An LDAP error fails the evaluation, so that the name is not taken as a member itself.
      logger.info(ne.getMessage() + " " + ne.getRemainingName());
      throw new ParserException("LDAP error: " + ne.getMessage());
    }

    return result;
  }

  /**
   * Searches within classes listed in the ldapGroupClass (or ldapFormulaClass) for existing users.
   * @param argStack The evaluation stack.
   * @param name The name (an unique user id) that should be used.
   * @return A {@link java.util.Set} of users matching the described expressions.
   */
  private Set resolveFromLdap( ParserStackIf argStack, String name ) throws ParserException
  {
    Set result = null;

    try
    {
      String expression = (String)argStack.peek();
      // The member clause makes the search answer only whether name belongs to the group, so only
      // cn is fetched.
      String filter = "(& (cn=" + escapeFilterValue(expression) + ")(" + ldapGroupMember + "=" + escapeFilterValue(name) + ")(objectClass=" + ldapGroupClass + "))";
      Vector v = ldapUtil.search(ldapGroupBase,filter,new String[] {"cn"});
      if ( v.size() > 0 )
      {
          // A direct membership yields a set holding only name.
          result = new HashSet();
          result.add(name);
      }
      if ( result == null )
      {
        result = evaluateLdapExpression( argStack, name );
      }
    }
    catch ( NamingException ne )
    {
      // An LDAP error fails the evaluation, so that no answer is cached for it.
      logger.info(ne.getMessage() + " " + ne.getRemainingName());
      throw new ParserException("LDAP error: " + ne.getMessage());
    }

    return result;
  }

  public Set resolve(ParserStackIf argStack, String name) throws ParserException
  {
    Set result = null;

    // A null or empty name resolves the full member set and bypasses the cache.
    if ( name == null || name.equals("") )
    {
      result = resolve(argStack);
    }
    else
    {
      String expression = (String)argStack.peek();
      CachePluginIf cache = AccessServer.getCachePlugin();
      if ( cache != null )
      {
        try
        {
          // If the user is part of this group according to the cached data, return it.
          if ( cache.getUserRight(name,expression) )
          {
            // Only a cached true builds a result; a cached false leaves it null.
            result = new HashSet();
            result.add(name);
          }
        }
        catch ( CacheFaultException e )
        {
          // A CacheFaultException means the pair is not cached, so LDAP is asked and the yes/no
          // answer is stored.
          result = resolveFromLdap(argStack,name);
          // A null result, from an unknown name, is cached as false.
          boolean answer = result != null && result.contains(name);
          cache.addUserRight(name,expression,answer);
        }
      }
      else
      {
        result = resolveFromLdap(argStack,name);
      }
    }

    return result;
  }

  public boolean verifyUser( String uid )
  {
    boolean result = false;
    Vector v;

    try
    {
      // With verification switched off, every uid is accepted without an LDAP search.
      if ( verifyUser )
      {
        String filter = "(& (" + ldapUserId + "=" + escapeFilterValue(uid) + ")(objectClass=" + ldapPersonClass + "))";
        v = ldapUtil.search(ldapPersonBase,filter,new String[] {"ldapUserId"});
        result = ( v != null && v.size() != 0 );
      }
      else
      {
        result = true;
      }
    }
    catch ( NamingException ne )
    {
      // A failed search is logged and the uid is rejected.
      logger.info(ne.getMessage() + " " + ne.getRemainingName());
    }
    return result;
  }

}
