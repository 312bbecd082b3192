/*
 * Caches boolean access answers per user and expression; a lookup miss throws CacheFaultException.
 */
package de.dalnenor.access.server.api;

import de.dalnenor.cache.CacheFaultException;

public interface CachePluginIf extends ThreadPluginIf {

  public void addUserRight(String user, String expression, boolean isAllowed);

  public boolean getUserRight(String user, String expression)
    throws CacheFaultException;
}
