/*
 * A checked exception for cache manager failures, with an optional message.
 */
package de.dalnenor.access.server.plugins.cachemanager;

public class CacheManagerException extends Exception
{

    public CacheManagerException()
    {
    }

    public CacheManagerException(String s)
    {
        super(s);
    }

}
