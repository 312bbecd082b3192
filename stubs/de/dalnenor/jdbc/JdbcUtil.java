/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project.
 */
package de.dalnenor.jdbc;

import de.dalnenor.xmlconfig.Configuration;

import java.util.Vector;

public class JdbcUtil {
  private JdbcUtil() {
  }

  /** Loads the driver class named by the ClassName of each JdbcDriver element. */
  public static void registerJdbcDriver(Vector configs) throws ClassNotFoundException {
    for (int i = 0; i < configs.size(); i++)
      Class.forName(((Configuration) configs.get(i)).getAttribute("ClassName"));
  }
}
