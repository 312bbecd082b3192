package de.dalnenor.access.server.plugins.parser;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.AccessServer;
import de.dalnenor.access.server.api.ParserStackIf;
import de.dalnenor.access.server.api.ResolverPluginIf;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The default expression parser.
 */
public class Parser
{
  private static final String  vcid = "$Id: Parser.java,v 1.7 2003/04/13 21:09:56 builder Exp $";

  private Logger               logger   = Logger.getLogger(getClass());

  private static Pattern pOpenBrace  = Pattern.compile("\\s*(\\()\\s*");
  private static Pattern pBrace      = Pattern.compile("\\s*([\\(\\)])\\s*");
  /**
   * Names are runs of letters, digits and underscores only. Any other character is a syntax error.
   */
  private static Pattern pArgument   = Pattern.compile("\\s*([a-zA-Z0-9_]+)\\s*");
  private static Pattern pOperator   = Pattern.compile("\\s*([&+\\-])\\s*");
  private static Pattern pSpace      = Pattern.compile("\\s*$");
  private static Pattern pArgumentOnly = Pattern.compile("^\\s*([a-zA-Z0-9_]+)\\s*$");

  /**
   * When true, a name the resolver cannot resolve yields an empty set instead of a set holding the
   * name.
   */
  private boolean             returnEmptySets = false;
  private ResolverPluginIf    resolver        = null;

  public Parser()
  {
    resolver = AccessServer.getResolverPlugin();
  }

  public Parser( ResolverPluginIf resolver )
  {
    this.resolver = resolver;
  }

  public void setReturnEmptySets( boolean flag )
  {
    returnEmptySets = flag;
  }

  public boolean getReturnEmptySets( )
  {
    return returnEmptySets;
  }

  /**
   * Evaluates the argument on top of the specified stack. If it is a string, use the specified resolver to convert it into a {@link java.util.Set}. If the resolver can not resolve the string, a set containing this string is created. If it is already a {@link java.util.Set} just return it. If it is anything else, throw an evaluation exception.
   * @param argStack The evaluation stack.
   * @param name The name (an unique user id) that should be used.
   * @return The {@link java.util.Set} with the evaluated argument.
   */
  private Set evaluateArgument( ParserStackIf argStack, String name ) throws ParserException
  {
    Set result = null;

    Object argument = argStack.peek();

    // A String is a name.
    if ( argument instanceof String )
    {
      if ( resolver != null )
      {
        if ( name != null )
        {
          result = resolver.resolve(argStack,name);
        }
        else
        {
          result = resolver.resolve(argStack);
        }
      }
      // With no resolver, or a resolver that does not know the name, the name itself is taken as
      // the member.
      if ( result == null )
      {
        result = new HashSet();
        if ( ! returnEmptySets )
          result.add(argument);
      }
    }
    // Any Set implementation is accepted, such as the results of braced sub-expressions.
    else if ( argument instanceof Set )
    {
      result = (Set)argument;
    }
    else
    {
        throw new ParserException("Internal parser error, should not happen.");
    }
    return result;
  }

  private int handleBraces( ParserStackIf argStack, String name, Vector formula, Matcher mOpenBrace, int position, int startPos ) throws ParserException
    {
      Matcher mBrace = null;
      String subExpression;
      String expression;

      // s is the index just past the opening brace and its trailing blanks, counted in the whole
      // expression.
      int s = mOpenBrace.end();

      expression = (String)argStack.peek();
      subExpression = expression.substring(s);
      mBrace = pBrace.matcher(subExpression);
      // braceCount tracks the nesting depth. The loop stops at the closing brace that brings it
      // back to zero.
      int braceCount = 1,e = s;
      boolean keepLooping = true;

      while ( keepLooping )
      {
        if ( ! mBrace.find() )
        {
          throw new ParserException("Matching brace not found near position " + (position + startPos) + " in <" + expression + ">");
        }
        else if (mBrace.group(1).equals("("))
        {
          braceCount ++;
        }
        else
        {
          if ( --braceCount == 0 )
            keepLooping = false;
        }
      }
      // The match start includes leading blanks, so the sub-expression is cut before them. In "a &
      // (b + c) - d", s is 5 and the sub-expression is "b + c".
      subExpression = subExpression.substring(0,mBrace.start());
      logger.debug("Sub-expression = <" + subExpression + ">");

      argStack.pushArgument(subExpression);
      // The braced part is evaluated recursively and enters the formula as an already computed
      // Set.
      formula.add(evaluate(argStack,name,position+s));
      argStack.pop();

      // This is the index after the closing brace and its trailing blanks: 12, at "-", in the
      // example above.
      return s + mBrace.end();
    }

  /**
   * Uses the specified argument stack and resolver to evaluate an expression.
   * @param argStack The evaluation stack.
   * @param name The name (an unique user id) that should be used.
   * @return The {@link java.util.Set} with the evaluated argument.
   */
  private Set evaluate( ParserStackIf argStack, String name, int position ) throws ParserException
  {
    HashSet result = null;
    Vector formula = new Vector();

    Matcher mOpenBrace = null,mArgument,mOperator,mArgumentOnly,mSpace;

    boolean loop = true;

    int startPos = 0;

    String expression,expr;
    expression = (String)argStack.peek();

    // Only a single argument?
    mArgumentOnly = pArgumentOnly.matcher(expression);
    // A lone name is resolved directly. Copying the set means the caller never holds the
    // resolver's own set.
    if ( mArgumentOnly.matches() )
    {
      result = new HashSet(evaluateArgument(argStack,name));
      return result;
    }

    // An empty or blank expression passes the checks below with an empty formula and yields an
    // empty set.
    result  = new HashSet();
    expr    = expression;
    mOpenBrace = pOpenBrace.matcher(expression);
    mArgument  = pArgument.matcher(expression);
    mOperator  = pOperator.matcher(expression);
    mSpace     = pSpace.matcher(expression);

    // Tokens must alternate: an operand (a braced group or a name), then an operator or the end of
    // the expression.
    while ( loop )
    {
      if ( mOpenBrace.find(startPos) && mOpenBrace.start() == startPos )
      {
        startPos = handleBraces(argStack,name,formula,mOpenBrace,position,startPos);
      }
      else if ( mArgument.find(startPos) && mArgument.start() == startPos )
      {
        formula.add(mArgument.group(1));
        startPos = mArgument.end();
      }
      else if ( ! formula.isEmpty() || ( mSpace.find(startPos) && mSpace.start() != startPos ) )
      {
        // An argument is expected but something else was found
        throw new ParserException("There is something strange near position " + (position + startPos) + " in <" + expression + ">");
      }

      if ( mOperator.find(startPos) && mOperator.start() == startPos )
      {
        formula.add(mOperator.group(1));
        startPos = mOperator.end();
      }
      else if ( mSpace.find(startPos) && mSpace.start() == startPos )
      {
        loop = false;
      }
      else
      {
        // After an operand, only an operator or trailing whitespace may follow.
        throw new ParserException("There is something strange near position " + (position + startPos) + " in <" + expression + ">");
      }
    }

    // Now evaluate the formula vector

    int i     = 0;
    int iMax  = formula.size();
    Set s1,s2;
    // Starting with "+" adds the first term to the empty result. "&" binds tighter than "+" and
    // "-", which apply left to right. So "a + b & c - d" is a plus (b intersected with c), minus
    // d.
    String op     = "+";

    while ( i < iMax )
    {
      // Formula entries alternate operand and operator, so even indices hold names or Sets.
      // Pushing a name already on the stack throws a circular reference error.
      argStack.pushArgument(formula.get(i++));
      Set argSet = evaluateArgument(argStack,name);
      argStack.pop();

      // Evaluate "and"s
      while ( i < iMax && ((String)formula.get(i)).equals("&"))
      {
        i++;
        argStack.pushArgument(formula.get(i++));
        Set argSet2 = evaluateArgument(argStack,name);
        argStack.pop();

        // Intersect both sets by iterating over the smaller one.
        if ( argSet.size() < argSet2.size() )
        {
          s1 = argSet; s2 = argSet2;
        }
        else
        {
          s2 = argSet; s1 = argSet2;
        }
        Iterator iterator = s1.iterator();
        argSet  = new HashSet();
        while ( iterator.hasNext() )
        {
          Object item = iterator.next();
          if ( s2.contains(item) )
            argSet.add(item);
        }
      }
      if ( op.equals("+") )
      {
        Iterator iterator = argSet.iterator();
        while ( iterator.hasNext() )
        {
          // result is a fresh HashSet, so adding and removing never alter sets returned by the
          // resolver.
          result.add(iterator.next());
        }
      }
      else if ( op.equals("-") )
      {
        Iterator iterator = argSet.iterator();
        while ( iterator.hasNext() )
        {
          result.remove(iterator.next());
        }
      }

      if ( i < iMax )
      {
        op = (String)formula.get(i++);
      }
    }

    return result;
  }

  /**
   * Uses the specified argument stack and resolver to evaluate an expression.
   * @param argStack The evaluation stack.
   * @param name The name (an unique user id) that should be used.
   * @return The {@link java.util.Set} with the evaluated argument.
   */
  public Set evaluate( ParserStackIf argStack, String name ) throws ParserException
  {
    // Error positions are reported from the start of the top-level expression.
    return evaluate( argStack, name, 0 );
  }

  /**
   * Uses the specified argument stack and resolver to evaluate an expression, without a name.
   * @param argStack The evaluation stack.
   * @return The {@link java.util.Set} with the evaluated argument.
   */
  public Set evaluate( ParserStackIf argStack ) throws ParserException
  {
    return evaluate( argStack, null, 0 );
  }

  /**
   * Evaluates the specified expression and name.
   * @param expression The expression to be evaluated.
   * @param name The name (an unique user id) that should be used.
   * @return The {@link java.util.Set} with the evaluated argument.
   */
  public Set evaluateExpression( String expression, String name ) throws ParserException
  {
    // A fresh stack per call, so circular-reference checks see only this evaluation.
    ParserStack argStack = new ParserStack();

    argStack.pushArgument(expression);
    return evaluate(argStack,name);
  }

  /**
   * Evaluates the specified expression without a name.
   * @param expression The expression to be evaluated.
   * @return The {@link java.util.Set} with the evaluated argument.
   */
  public Set evaluateExpression( String expression ) throws ParserException
  {
    return evaluateExpression(expression,null);
  }
}
