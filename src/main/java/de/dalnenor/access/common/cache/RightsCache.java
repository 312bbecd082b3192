/*
 * Per-user store of expression results on top of GenericInvalidationCache. Each result is kept as
 * a Boolean keyed by the expression string and unboxed on read. When the entry is absent, getRight
 * passes on the CacheFaultException from getElement, which the caller treats as a miss.
 */
package de.dalnenor.access.common.cache;

import de.dalnenor.cache.CacheFaultException;
import de.dalnenor.cache.GenericInvalidationCache;

/**
 * Implements a cache of the rights (expression results) of a single user.
 * 
 * </P>
 */

public class RightsCache
  extends GenericInvalidationCache
{
  private static final String vcid =
    "$Id: RightsCache.java,v 1.4 2003/04/13 21:13:38 devuser Exp $";

  public RightsCache()
  {
    super();
  }

  public RightsCache(long invalidationTimeout)
  {
    super(invalidationTimeout);
  }

  public void addRight(String expression, boolean isAllowed)
  {
    addElement(expression, new Boolean(isAllowed));
  }

  public boolean getRight(String expression)
    throws CacheFaultException
  {

    return ((Boolean) getElement(expression)).booleanValue();
  }

}
