/*
 * Two-level cache: a GenericTimeoutCache keyed by user name, whose values are RightsCache
 * instances keyed by expression. addUserRight creates a user's RightsCache on first use and gives
 * it the invalidation timeout kept here. getUserRight throws CacheFaultException when either the
 * user or the expression is absent.
 */
package de.dalnenor.access.common.cache;

import de.dalnenor.cache.CacheFaultException;
import de.dalnenor.cache.GenericTimeoutCache;

/**
 * Implements a timeout cache holding one RightsCache per user.
 * 
 * </P>
 */

public class UserRightsCache
  extends GenericTimeoutCache
{
  private static final String vcid =
    "$Id: UserRightsCache.java,v 1.5 2003/04/13 21:13:38 devuser Exp $";

  int invalidationTimeout;

  public UserRightsCache()
  {
    // Defaults in milliseconds: 30 * 60 * 1000 = 1,800,000 ms invalidation and 10,000 ms sleep.
    // The lruTimeout of -1 goes unchanged to the superclass.
    this(-1, 30 * 60 * 1000, 10 * 1000);
  }

  public UserRightsCache(int lruTimeout)
  {
    this(lruTimeout, 30 * 60 * 1000, 10 * 1000);
  }

  public UserRightsCache(int lruTimeout, int invalidationTimeout, int sleeptime)
  {
    super(lruTimeout, sleeptime);
    this.invalidationTimeout = invalidationTimeout;
  }

  public void addUserRight(String user, String expression, boolean isAllowed)
  {
    RightsCache rc;
    try
    {
      rc = (RightsCache) getElement(user);
    }
    catch (CacheFaultException e)
    {
      // A fault on the user lookup means this user has no RightsCache yet, so one is created and
      // registered before the right is added.
      rc = new RightsCache(invalidationTimeout);
      addElement(user, rc);
    }

    rc.addRight(expression, isAllowed);
  }

  public boolean getUserRight(String user, String expression)
    throws CacheFaultException
  {
    RightsCache rc = (RightsCache) getElement(user);

    return rc.getRight(expression);
  }

}
