package de.dalnenor.access.server.plugins.parser;

import de.dalnenor.access.common.api.ParserException;
import de.dalnenor.access.server.api.ParserStackIf;

import java.util.Stack;

/**
 * Keeps the arguments in a stack and refuses to insert the same argument more than once.
 */
public class ParserStack extends Stack implements ParserStackIf
{
  private static final String vcid = "$Id: ParserStack.java,v 1.5 2003/04/13 21:09:56 builder Exp $";

  public ParserStack()
  {
  }

  /**
   * Stack.search compares with equals, so pushing text equal to any entry still being evaluated
   * throws. A formula that names itself is one such case.
   */
  public Object pushArgument( Object item ) throws ParserException
  {
    if ( search(item) != -1 )
      throw new ParserException("Circular references found");
    return push(item);
  }
}
