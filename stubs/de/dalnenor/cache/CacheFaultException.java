/*
 * Stand-in for the de.dalnenor utility library, which no registry serves: written from the
 * callers in this project. Signals a cache miss.
 */
package de.dalnenor.cache;

public class CacheFaultException extends Exception {
  public CacheFaultException() {
  }
}
