package de.dalnenor.access.server.api;

import de.dalnenor.access.common.api.ParserException;

import java.util.Set;

/**
 * This is the interface of all resolver plugins of this access control server.
 */
public interface ResolverPluginIf extends ThreadPluginIf {

  /**
   * Resolve a name.
   * @param argument the argument to be resolved.
   * @return a Set with strings
   */
  public Set resolve(ParserStackIf argument) throws ParserException;

  /**
   * Resolve a name and filter those users that do not match a certain
   * pattern.
   * @param argument the argument to be resolved.
   * @param pattern the pattern used for filtering.
   * @return a Set with strings.
   */
  public Set resolve(ParserStackIf argument, String pattern)
    throws ParserException;

  /**
   * Checks if a given user id is a member of the directory.
   * @param userId the user id.
   * @return true if this is an existing user id.
   */
  public boolean verifyUser(String userId);

}
