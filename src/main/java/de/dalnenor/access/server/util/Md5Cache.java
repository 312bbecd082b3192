/*
 * Keeps a process-wide map from string keys to MD5 sum strings, which every caller shares through
 * the static put and get.
 */
package de.dalnenor.access.server.util;

import java.util.Hashtable;

public class Md5Cache
{
  private static final String vcid = "$Id: Md5Cache.java,v 1.4 2003/04/13 20:16:42 devel Exp $";

  private static final Hashtable cache = new Hashtable();

  private Md5Cache() {}

  public static void put(String key, String md5sum) {
    synchronized (cache) {
      cache.put(key, md5sum);
    }
  }

  public static String get(String key) {
    synchronized (cache) {
      // Returns null for a key that was never put.
      return (String)cache.get(key);
    }
  }
}
