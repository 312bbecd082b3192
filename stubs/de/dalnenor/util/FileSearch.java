/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. Finds a file in the current directory, then in each directory on
 * java.class.path.
 */
package de.dalnenor.util;

import java.io.File;

public class FileSearch {
  private FileSearch() {
  }

  public static String getSearchPathAsString() {
    return "." + File.pathSeparator + System.getProperty("java.class.path");
  }

  /** The path of the first file of that name on the search path, else null. */
  public static String search(String name) {
    for (String dir : getSearchPathAsString().split(File.pathSeparator)) {
      File file = new File(dir, name);
      if (file.isFile())
        return file.getPath();
    }
    return null;
  }
}
