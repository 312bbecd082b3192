/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project.
 */
package de.dalnenor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {
  private StringUtil() {
  }

  /** The MD5 sum of the UTF-8 bytes as 32 lower-case hex digits. */
  public static String md5Sum(String s) throws NoSuchAlgorithmException {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
      sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
}
