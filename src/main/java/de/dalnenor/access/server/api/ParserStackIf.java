/*
 * Stack operations passed to resolvers, where pushing an argument may fail with ParserException.
 */
package de.dalnenor.access.server.api;

import de.dalnenor.access.common.api.ParserException;

public interface ParserStackIf {
  public Object pushArgument(Object arg) throws ParserException;

  public Object peek();

  public Object pop();

  public Object push(Object o);
}
