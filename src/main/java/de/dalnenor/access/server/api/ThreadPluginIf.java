package de.dalnenor.access.server.api;

/**
 * AccessServer calls start after initialize, and shutdown from AccessServer.shutDown.
 */
public interface ThreadPluginIf extends AccessServerPluginIf {

  /**
   * Start access to the corresponding plugin or server.
   */
  public void start();

  /**
   * Terminates the plugin.
   */
  public void shutdown();
}
