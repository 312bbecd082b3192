/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. A map whose elements turn into misses once they were added more than
 * invalidationTimeout ms ago; the no-argument form never invalidates.
 */
package de.dalnenor.cache;

import java.util.HashMap;
import java.util.Map;

public class GenericInvalidationCache {
  private final Map elements = new HashMap();
  private final long invalidationTimeout;

  public GenericInvalidationCache() {
    this(-1);
  }

  public GenericInvalidationCache(long invalidationTimeout) {
    this.invalidationTimeout = invalidationTimeout;
  }

  public synchronized void addElement(Object key, Object value) {
    elements.put(key, new Object[] {value, System.currentTimeMillis()});
  }

  public synchronized Object getElement(Object key) throws CacheFaultException {
    Object[] entry = (Object[]) elements.get(key);
    if (entry == null)
      throw new CacheFaultException();
    if (invalidationTimeout >= 0
      && System.currentTimeMillis() - ((Long) entry[1]).longValue() > invalidationTimeout) {
      elements.remove(key);
      throw new CacheFaultException();
    }
    return entry[0];
  }
}
