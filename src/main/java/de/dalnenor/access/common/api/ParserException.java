/*
 * Checked exception declared by resolveExpr; SimpleClient reports it as a parser error.
 */
package de.dalnenor.access.common.api;

public class ParserException
  extends Exception
{

  public ParserException()
  {}

  public ParserException(String msg)
  {
    super(msg);
  }

}
