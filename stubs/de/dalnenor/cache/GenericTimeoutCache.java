/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. A map whose elements are dropped by a daemon sweeper thread once they
 * were neither added nor read for lruTimeout ms; a negative lruTimeout keeps them.
 */
package de.dalnenor.cache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GenericTimeoutCache {
  private final Map elements = new HashMap();
  private final int lruTimeout;
  private final int sleeptime;
  private final Thread sweeper;

  public GenericTimeoutCache(int lruTimeout, int sleeptime) {
    this.lruTimeout = lruTimeout;
    this.sleeptime = sleeptime;
    sweeper = new Thread(this::sweep, "GenericTimeoutCache");
    sweeper.setDaemon(true);
    sweeper.start();
  }

  public synchronized void addElement(Object key, Object value) {
    elements.put(key, new Object[] {value, System.currentTimeMillis()});
  }

  public synchronized Object getElement(Object key) throws CacheFaultException {
    Object[] entry = (Object[]) elements.get(key);
    if (entry == null)
      throw new CacheFaultException();
    entry[1] = System.currentTimeMillis();
    return entry[0];
  }

  public void shutdown() {
    sweeper.interrupt();
  }

  private void sweep() {
    try {
      while (true) {
        Thread.sleep(sleeptime);
        if (lruTimeout < 0)
          continue;
        long oldest = System.currentTimeMillis() - lruTimeout;
        synchronized (this) {
          for (Iterator i = elements.values().iterator(); i.hasNext();)
            if (((Long) ((Object[]) i.next())[1]).longValue() < oldest)
              i.remove();
        }
      }
    } catch (InterruptedException ie) {
      // shutdown
    }
  }
}
