/*
 * Resolves a name to a set of members using definitions loaded from a properties file into one
 * static table that every instance shares. The resolve call looks up the name on top of the stack.
 * A value without operators is read as a comma-separated list. A value with operators is pushed
 * and handed to a Parser that calls back into this resolver for every name inside it.
 */
package de.dalnenor.access.server.plugins.parser;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.ParserStackIf;
import de.dalnenor.access.server.api.ResolverPluginIf;
import de.dalnenor.xmlconfig.Configuration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Parses a formatted expression stored in a {@link java.util.Properties} object. This class can be used if LDAP is not available.
 */
public class PropertyFileResolver implements ResolverPluginIf
{
  private static final String  vcid = "$Id: PropertyFileResolver.java,v 1.10 2003/04/13 21:09:56 builder Exp $";
  private static final String  FILENAME = "FileName";

  /**
   * Both loading paths add to this shared table; lower-casing in initialize replaces it.
   */
  private static Properties expressions = new Properties();

  private Logger     logger   = Logger.getLogger(getClass());
  /**
   * Any of these characters anywhere in a value makes it an expression rather than a plain list.
   */
  private Pattern    pOperator   = Pattern.compile("[&+\\-]");

  private boolean    ignoreCase = false;

  public PropertyFileResolver()
  {
  }

  public PropertyFileResolver( String filename ) throws FileNotFoundException, IOException
  {
    FileInputStream in = new FileInputStream(filename);
    expressions.load(in);
    in.close();
  }

  public void initialize( Configuration config )
  {
    try
    {
      AccessServer.setVerifyUser(false);
      ignoreCase = AccessServer.getIgnoreCase();

      String filename = config.getAttribute(FILENAME);
      FileInputStream in = new FileInputStream(filename);
      expressions.load(in);
      in.close();
      if ( ignoreCase )
      {
        Properties lowerCased = new Properties();
        Enumeration keys = expressions.keys();
        while ( keys.hasMoreElements() )
        {
          String key = (String)keys.nextElement();
          lowerCased.put(key.toLowerCase(),((String)expressions.get(key)).toLowerCase());
        }
        expressions = lowerCased;
      }
    }
    catch ( Exception e )
    {
      // Any failure, such as a missing FileName attribute or an unreadable file, ends the process.
      logger.fatal("Fatal error",e);
      System.exit(1);
    }
  }

  public void shutdown()
  {
  }

  public void start()
  {
  }

  public Set resolve(ParserStackIf argStack) throws ParserException
  {
    String expression = (String)argStack.peek();
    Set result = null;
    Matcher mOperator;
    String[] parts;

    // Unknown names return null, which the Parser turns into a set holding just the name unless it
    // returns empty sets.
    String r = expressions.getProperty(expression);

    if ( r != null )
    {
      logger.info("Property = <" + r + ">");

      mOperator = pOperator.matcher(r);

      if ( ! mOperator.find() )
      {
        result = new HashSet();
        // For example, "a, b ,c" gives {a, b, c}.
        parts = r.split("\\s*,\\s*");
        int iMax = parts.length;
        for ( int i=0; i<iMax; i++ )
        {
          result.add(parts[i]);
        }
        return result;
      }

      // pushArgument rejects a value already on the stack, so a definition leading back to itself
      // fails instead of recursing.
      argStack.pushArgument(r);

      Parser p = new Parser(this);
      result = p.evaluate(argStack);

      argStack.pop();
    }

    return result;
  }

  public Set resolve(ParserStackIf argStack, String name) throws ParserException
  {
    // The name is ignored, so results are the same for every user.
    return resolve(argStack);
  }

  public boolean verifyUser( String uid )
  {
    return true;
  }
}
